package com.teltetro.connect.base.rest.client;

import com.teltetro.connect.base.util.AzureLicenseType;

import java.time.Instant;

/**
 * What a JiraRestServiceProvider needs to reach one installation: the base URL, the add-on's
 * identity, the user the calls are made for, and the request headers forwarded from the user's
 * own request (cookie, forwarded user, Atlassian token).
 */
public class RestConnectionParams {

	/**
	 * Connection data of a Forge installation. When present, calls go to its API base URL and
	 * authenticate with its system token.
	 */
	public static class ForgeRestConnectionParams {
		private final String apiBaseUrl;
		private final String installationId;
		private final String oauthSystemToken;

		public ForgeRestConnectionParams(String apiBaseUrl, String installationId, String oauthSystemToken) {
			this.apiBaseUrl = apiBaseUrl;
			this.installationId = installationId;
			this.oauthSystemToken = oauthSystemToken;
		}

		public String getApiBaseUrl() {
			return apiBaseUrl;
		}

		public String getInstallationId() {
			return installationId;
		}

		public String getOauthSystemToken() {
			return oauthSystemToken;
		}
	}

	/**
	 * Connection data of an Azure DevOps organization.
	 */
	public static class AzureRestConnectionParams {
		private final String organizationName;
		private final String organizationId;
		private final String accessToken;
		private final String refreshToken;
		private final AzureLicenseType licenseType;
		private final Instant licenseExpiration;
		private final int licensedUsers;
		private final String serverTimeZoneId;

		public AzureRestConnectionParams(String organizationName, String organizationId, String accessToken,
										 String refreshToken, AzureLicenseType licenseType, Instant licenseExpiration,
										 int licensedUsers, String serverTimeZoneId) {
			this.organizationName = organizationName;
			this.organizationId = organizationId;
			this.accessToken = accessToken;
			this.refreshToken = refreshToken;
			this.licenseType = licenseType;
			this.licenseExpiration = licenseExpiration;
			this.licensedUsers = licensedUsers;
			this.serverTimeZoneId = serverTimeZoneId;
		}

		/**
		 * The Windows time-zone id of the organization, or null when not known.
		 */
		public String getServerTimeZoneId() {
			return serverTimeZoneId;
		}
	}

	private final String addonKey;
	private final String sharedSecret;
	private final String jiraBaseUrl;
	private final boolean ignoreSSLErrors;
	private final String userKey;
	private final String oauthClientId;
	private final JiraDeploymentType jiraDeploymentType;
	private final ForgeRestConnectionParams forgeRestConnectionParams;
	private final AzureRestConnectionParams azureRestConnectionParams;
	/**
	 * Unlike the other fields, these three forwarded header values are mutable and are set after
	 * construction.
	 */
	private String cookie;
	private String forwardedUser;
	private String atlassianToken;

	public RestConnectionParams(String addonKey, String sharedSecret, JiraBaseUrl jiraBaseUrl, String userKey,
								String oauthClientId, JiraDeploymentType jiraDeploymentType) {
		// Unpacks the URL and its SSL flag. No Forge or Azure data is set.
		this(addonKey, sharedSecret, jiraBaseUrl.getUrl(), jiraBaseUrl.getIgnoreSSLErrors(), userKey, oauthClientId,
				jiraDeploymentType, null, null);
	}

	/**
	 * A connection to the Jira at the given base URL, without a user key (the calls then rely on
	 * the forwarded cookies).
	 */
	public RestConnectionParams(String addonKey, String sharedSecret, String jiraBaseUrl) {
		// SSL errors are not ignored, and there is no user key or OAuth client id.
		this(addonKey, sharedSecret, jiraBaseUrl, false, null, null, JiraDeploymentType.SERVER, null, null);
	}

	public RestConnectionParams(String jiraBaseUrl, AzureRestConnectionParams azureRestConnectionParams, String userKey) {
		// There is no add-on key or shared secret, and SSL errors are not ignored.
		this(null, null, jiraBaseUrl, false, userKey, null, JiraDeploymentType.AZURE, null, azureRestConnectionParams);
	}

	private RestConnectionParams(String addonKey, String sharedSecret, String jiraBaseUrl, boolean ignoreSSLErrors,
								 String userKey, String oauthClientId, JiraDeploymentType jiraDeploymentType,
								 ForgeRestConnectionParams forgeRestConnectionParams,
								 AzureRestConnectionParams azureRestConnectionParams) {
		this.addonKey = addonKey;
		this.sharedSecret = sharedSecret;
		this.jiraBaseUrl = jiraBaseUrl;
		this.ignoreSSLErrors = ignoreSSLErrors;
		this.userKey = userKey;
		this.oauthClientId = oauthClientId;
		this.jiraDeploymentType = jiraDeploymentType;
		this.forgeRestConnectionParams = forgeRestConnectionParams;
		this.azureRestConnectionParams = azureRestConnectionParams;
	}

	/**
	 * Returns a copy whose calls go to the given API base URL: the Forge API base URL when the
	 * connection is a Forge one, otherwise the base URL. Everything else is kept.
	 */
	public static RestConnectionParams changeApiBaseUrl(RestConnectionParams params, String apiBaseUrl) {
		ForgeRestConnectionParams forge = params.forgeRestConnectionParams;
		// For a Forge connection only the Forge API base URL changes, while the Jira base URL,
		// installation id and token are kept. Otherwise the base URL is replaced and the Forge
		// part stays null. The Azure params object is passed on as the same instance; all its
		// fields are final.
		RestConnectionParams result = new RestConnectionParams(params.addonKey, params.sharedSecret,
				forge != null ? params.jiraBaseUrl : apiBaseUrl, params.ignoreSSLErrors, params.userKey,
				params.oauthClientId, params.jiraDeploymentType,
				forge != null ? new ForgeRestConnectionParams(apiBaseUrl, forge.installationId, forge.oauthSystemToken) : null,
				params.azureRestConnectionParams);
		// The forwarded headers are not constructor arguments, so they are copied one by one. A
		// new mutable field has to be copied here too, or the copy loses it.
		result.cookie = params.cookie;
		result.forwardedUser = params.forwardedUser;
		result.atlassianToken = params.atlassianToken;
		return result;
	}

	public String getAddonKey() {
		return addonKey;
	}

	public String getSharedSecret() {
		return sharedSecret;
	}

	public String getJiraBaseUrl() {
		return jiraBaseUrl;
	}

	public boolean getIgnoreSSLErrors() {
		return ignoreSSLErrors;
	}

	public String getUserKey() {
		return userKey;
	}

	public JiraDeploymentType getJiraDeploymentType() {
		return jiraDeploymentType;
	}

	public ForgeRestConnectionParams getForgeRestConnectionParams() {
		return forgeRestConnectionParams;
	}

	public AzureRestConnectionParams getAzureRestConnectionParams() {
		return azureRestConnectionParams;
	}

	/**
	 * None of the connections built here carries a cloud region.
	 */
	public SupportedCloudRegion getCloudRegion() {
		return null;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public String getForwardedUser() {
		return forwardedUser;
	}

	public void setForwardedUser(String forwardedUser) {
		this.forwardedUser = forwardedUser;
	}

	public String getAtlassianToken() {
		return atlassianToken;
	}

	public void setAtlassianToken(String atlassianToken) {
		this.atlassianToken = atlassianToken;
	}
}
