/*
 * Exports the configurations of this app's dashboard gadgets from Jira Server so they can be
 * rebuilt in the cloud during an app migration. onStartAppMigration first loads several
 * server-to-cloud ID maps from the migration gateway into instance fields. It then walks every
 * mapped dashboard and keeps the gadgets whose spec URI gives a known type. For each one it
 * decodes and possibly decompresses the stored configuration and rewrites server IDs through the
 * private update helpers. The gadgets are uploaded as JSON app-data chunks, and completeExport is
 * called last. The helpers read only those instance fields, so they give correct results only
 * after onStartAppMigration has reloaded the maps.
 */
package com.teltetro.great.gadgets.server.services.impl;

import com.atlassian.gadgets.dashboard.Color;
import com.atlassian.jira.portal.PortalPage;
import com.atlassian.jira.portal.PortalPageManager;
import com.atlassian.jira.portal.PortletConfiguration;
import com.atlassian.jira.portal.PortletConfigurationManager;
import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.PaginatedMapping;
import com.atlassian.migration.app.gateway.AppCloudForgeMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableForgeListener;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.teltetro.great.gadgets.server.util.JiraServerUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;

import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Listener that reads the migration context and uses it to run our migration process
 */
@Named
@ExportAsService
public class GreatGadgetsDiscoverableForgeListenerImpl implements DiscoverableForgeListener {

	private static final Logger log = LoggerFactory.getLogger(GreatGadgetsDiscoverableForgeListenerImpl.class);

	// upload up to 20 gadgets in each request
	private static final int UPLOAD_CHUNK_SIZE = 20;

	private static final String ServerAppKey = "com.teltetro.great.gadgets.server";
	private static final String CloudAppKey = "com.teltetro.great.gadgets.plugin";
	/**
	 * Read once when the class is initialised, from the system property
	 * "sb.migration.app.environment.name", with "production" as the default, so changing the
	 * property later has no effect.
	 */
	private static final String EnvironmentName = System.getProperty("sb.migration.app.environment.name", "production");
	/**
	 * Parsed once at class initialisation; getForgeAppId returns it and the constructor logs it.
	 */
	private static final UUID ForgeAppId = UUID.fromString("00000000-0000-0000-0000-000000000000");

	private final PortalPageManager portalPageManager;
	private final PortletConfigurationManager portletConfigurationManager;

	// fields used to replace old values with the new ones
	private Map<String, String> filterMappings = new HashMap<>();
	/**
	 * Each map goes from a server ID string to a cloud ID string. All start empty and are replaced
	 * wholesale in onStartAppMigration, so before that call the helpers find no mapping and only
	 * log.
	 */
	private Map<String, String> projectVersionMappings = new HashMap<>();
	private Map<String, String> customFieldMappings = new HashMap<>();
	private Map<String, String> issueStatusMappings = new HashMap<>();
	private Map<String, String> boardMappings = new HashMap<>();
	private Map<String, String> sprintMappings = new HashMap<>();
	/**
	 * Keys are the part of a selectedLinkTypes entry before its first '~'.
	 */
	private Map<String, String> linkTypesMappings = new HashMap<>();


	/**
	 * Spring injects the two Jira managers used to read dashboards and their gadgets; the settings
	 * are logged at warn level so they show in default logs.
	 */
	@Autowired
	public GreatGadgetsDiscoverableForgeListenerImpl(@ComponentImport PortalPageManager portalPageManager
			, @ComponentImport PortletConfigurationManager portletConfigurationManager
	) {
		this.portalPageManager = portalPageManager;
		this.portletConfigurationManager = portletConfigurationManager;

		log.warn("Constructor for DiscoverableForgeListenerImpl. Settings:\nForgeAppId '{}'\nEnvironmentName '{}'\nCloudAppKey '{}'"
				, ForgeAppId
				, EnvironmentName
				, CloudAppKey
		);
	}

	@Override
	public Set<AccessScope> getDataAccessScopes() {
		return Set.of(AccessScope.APP_DATA_OTHER
				, AccessScope.PRODUCT_DATA_OTHER
				, AccessScope.MIGRATION_TRACING_IDENTITY
				, AccessScope.MIGRATION_TRACING_PRODUCT
				, AccessScope.PRODUCT_DATA_UGC
				, AccessScope.APP_DATA_UGC
		);
	}

	@Override
	public UUID getForgeAppId() {
		return ForgeAppId;
	}

	@Override
	public String getForgeEnvironmentName() {
		return EnvironmentName;
	}

	@Override
	public String getServerAppKey() {
		return ServerAppKey;
	}

	@Override
	public String getCloudAppKey() {
		return CloudAppKey;
	}

	@Override
	public void onStartAppMigration(AppCloudForgeMigrationGateway forgeMigrationGateway, MigrationDetailsV1 migrationDetails) {
		log.warn("onStartAppMigration was called. '{}", migrationDetails);

		createUsersMappingCollection(forgeMigrationGateway);

		// Only dashboards present in this server-to-cloud mapping are exported; the cloud ID is
		// used solely for the summary log.
		final HashMap<Long, Long> dashboardIdMappings = getDashboardsIdMappings(forgeMigrationGateway);

		// All ID maps must be loaded before the dashboard loop, because updateGadgetConfiguration
		// reads these fields for every gadget.
		filterMappings = getMappingsCollection(forgeMigrationGateway, "jira:filter");
		projectVersionMappings = getMappingsCollection(forgeMigrationGateway, "jira:projectVersion");
		customFieldMappings = getMappingsCollection(forgeMigrationGateway, "jira/classic:customField");
		issueStatusMappings = getMappingsCollection(forgeMigrationGateway, "jira/classic:issueStatus");
		boardMappings = getMappingsCollection(forgeMigrationGateway, "jira/classic/software:rapidView");
		sprintMappings = getMappingsCollection(forgeMigrationGateway, "jira/classic/software:sprint");
		linkTypesMappings = getMappingsCollection(forgeMigrationGateway, "jira:issueLinkType");

		// Accumulates gadgets from several dashboards until adding the next dashboard would exceed
		// UPLOAD_CHUNK_SIZE.
		JSONArray gadgetsArray = new JSONArray();

		// Collects "serverId,cloudId" lines for dashboards that yielded at least one gadget,
		// logged once after the loop.
		final StringBuilder logDashboardIdMappings = new StringBuilder(5 * 1024);
		logDashboardIdMappings.append("\n");

		log.warn("Starting migration process on {}", dashboardIdMappings.size());

		// HashMap iteration order is unspecified, so dashboards, and therefore upload chunks, come
		// in no fixed order.
		for (Entry<Long, Long> entry : dashboardIdMappings.entrySet()) {
			final Long dashboardId = entry.getKey();
			try {
				final PortalPage portalPage = portalPageManager.getPortalPageById(dashboardId);
				if (portalPage == null) {
					log.error("Could not find portal page for dashboard ID {}", dashboardId);
					continue;
				}

				log.warn("Processing dashboard {} '{}'", dashboardId, portalPage.getName());

				boolean containsAtLeastOneOfOurGadgets = false;
				JSONArray dashboardGadgetsArray = new JSONArray();
				// Each gadget has its own try block, so one bad configuration is logged and
				// skipped without dropping the rest of the dashboard.
				for (PortletConfiguration portletConfig : portletConfigurationManager.getByPortalPage(dashboardId)) {
					try {

						// A null type means the spec URI is not one this export handles, so the
						// gadget is skipped without logging here.
						String type = JiraServerUtil.getGadgetTypeFromUri(dashboardId, portletConfig.getId(), portletConfig.getOpenSocialSpecUri(), log);
						if (type == null) {
							continue;
						}

						final Map<String, String> userPrefs = portletConfig.getUserPrefs();
						// Only gadgets whose prefs say isConfigured "true" (any letter case) and
						// that carry a configuration string are exported.
						if (userPrefs == null
								|| !"true".equalsIgnoreCase(userPrefs.get("isConfigured"))
								|| userPrefs.get("configuration") == null) {
							log.warn("Gadget '{}' not configured (dashboard {})", portletConfig.getId(), dashboardId);
							continue;
						}

						final String raw = userPrefs.get("configuration");
						// The stored text has '+', '=' and '&' replaced by marker tokens, which
						// are restored before parsing; invalid JSON throws and is caught per
						// gadget below.
						JSONObject configuration = new JSONObject(fixConfigurationString(raw));

						// A compressed configuration is a wrapper whose configData holds Base64
						// gzip of the real JSON, which replaces the wrapper. A missing configData
						// becomes "", which decodes to no bytes and makes GZIPInputStream throw,
						// so the gadget is skipped.
						if (configuration.optBoolean("isCompressed", false)) {
							try {
								final String configData = configuration.optString("configData");
								configuration = new JSONObject(decompressString(configData));
							} catch (Exception e) {
								log.warn("Failed to decompress and parse configuration JSON", e);
								continue;
							}
						}

						// Update gadget configuration to be compatible with the cloud version
						final JSONObject updateConfig = updateGadgetConfiguration(configuration);

						// Convert Server color to Cloud color
						final String cloudColor = getCloudColor(portletConfig.getColor());

						// Add the gadget data to the export array
						final JSONObject gadgetJson = new JSONObject();
						// Each exported gadget carries its server dashboard ID, gadget ID,
						// rewritten configuration, type and layout position.
						gadgetJson.put("dashboardId", dashboardId);
						gadgetJson.put("id", portletConfig.getId());
						gadgetJson.put("configuration", updateConfig);
						gadgetJson.put("type", type);
						gadgetJson.put("row", portletConfig.getRow());
						gadgetJson.put("column", portletConfig.getColumn());
						// The color key is omitted when getCloudColor has no cloud equivalent.
						if (cloudColor != null) {
							gadgetJson.put("color", cloudColor);
						}

						dashboardGadgetsArray.put(gadgetJson);

						// Set only after the gadget JSON has been appended, so a gadget that threw
						// does not count.
						containsAtLeastOneOfOurGadgets = true;
					} catch (Exception e) {
						log.error("Error processing gadget {} for dashboard ID {}", portletConfig.getId(), dashboardId, e);
					}
				}

				// The whole dashboard goes into one chunk, so its gadgets are never split across
				// uploads. Example: 15 buffered plus 8 new makes 23, which is over 20, so the 15
				// are uploaded and the new chunk starts with 8. A single dashboard with 25 gadgets
				// still forms one chunk of 25.
				if (gadgetsArray.length() + dashboardGadgetsArray.length() > UPLOAD_CHUNK_SIZE) {
					uploadExportData(forgeMigrationGateway, gadgetsArray);
					gadgetsArray = new JSONArray();
				}
				gadgetsArray.putAll(dashboardGadgetsArray);

				if (containsAtLeastOneOfOurGadgets) {
					logDashboardIdMappings.append(dashboardId).append(',').append(entry.getValue()).append('\n');
				}
			} catch (UncheckedIOException e) {
				throw e;
			} catch (Exception e) {
				log.error("Error processing dashboard ID {}", dashboardId, e);
			}
		}

		log.warn("Mappings for dashboards that contain Great Gadgets:");
		log.warn(logDashboardIdMappings.toString());

		// Uploads the last partial chunk; an empty array is skipped so no empty app-data entry is
		// created.
		if (!gadgetsArray.isEmpty()) {
			uploadExportData(forgeMigrationGateway, gadgetsArray);
		}

		// Indicate to the gateway that the export is finished
		forgeMigrationGateway.completeExport();

		log.warn("onStartAppMigration complete");
	}

	// Suffixes appended to the advanced formula field names
	private static final String[] AdvanceFormulaSuffixes = {"", "A", "B", "C", "D", "E", "F", "G", "H", "I"};

	/**
	 * Marker tokens that the configuration string uses in place of '+', '=' and '&'.
	 */
	private static final String ENCODE_STRING_PLUS = "~pL~";
	private static final String ENCODE_STRING_EQUAL = "~eQ~";
	private static final String ENCODE_STRING_AMPERSAND = "~eAmp~";

	/**
	 * Compared against keys already lowercased with Locale.ROOT, so the prefix matches in any
	 * letter case.
	 */
	private static final String USER_MAPPING_USER_KEY_PREFIX = "jira.userkey/";
	private static final int LEN_USER_MAPPING_USER_KEY_PREFIX = USER_MAPPING_USER_KEY_PREFIX.length();

	/**
	 * For each suffix ("" and "A" to "I") it rewrites filterName, board, dataSourceSprintId and
	 * calculationField variants such as filterNameB, then the single-valued and array fields. Each
	 * helper changes the object in place, leaves absent fields alone and logs values it cannot
	 * map, so the same object is returned partly rewritten rather than rejected.
	 */
	private JSONObject updateGadgetConfiguration(final JSONObject configuration) {
		for (String suffix : AdvanceFormulaSuffixes) {
			updateField("filterName", suffix, configuration, this.filterMappings);
			updateField("board", suffix, configuration, this.boardMappings);
			updateField("dataSourceSprintId", suffix, configuration, this.sprintMappings);

			updateCustomField("calculationField" + suffix, configuration);
		}

		updateField("releaseId", "", configuration, this.projectVersionMappings);
		updateField("boardId", "", configuration, this.boardMappings);
		updateField("selectBoardType", "", configuration, this.boardMappings);

		updateField("selectedStartStatus", "", configuration, this.issueStatusMappings);
		updateField("selectedFinishStatus", "", configuration, this.issueStatusMappings);

		updateArrayFieldWithCommaSeparatedIdsTransformedToString(configuration, "specificStatuses", this.issueStatusMappings);
		updateArrayFieldWithCommaSeparatedIdsTransformedToString(configuration, "reachedStatuses", this.issueStatusMappings);
		updateArrayFieldWithCommaSeparatedIdsTransformedToString(configuration, "onlyTheseStatuses", this.issueStatusMappings);
		updateArrayFieldWithCommaSeparatedIdsTransformedToString(configuration, "allStatusesExcept", this.issueStatusMappings);

		// Sprint IDs "-2" and "-3" are kept as they are without a lookup; the check uses toString,
		// so a numeric -2 also matches.
		updateField("sprintId", "", configuration, this.sprintMappings, List.of("-2", "-3"));

		updateCustomField("groupByField", configuration);
		updateCustomField("fieldForBands", configuration, true);

		updateFieldsToDisplayField(configuration);

		updateSelectedLinkTypes(configuration);

		updateArrayFieldThatMightIncludeCustomFields("issueFields", configuration);

		updateTableSettingsCustomFieldArray(configuration, "rows");
		updateTableSettingsCustomFieldArray(configuration, "cols");
		updateTableSettingsCustomFieldArray(configuration, "vals");

		updateFieldsDisplayMode(configuration);

		return configuration;
	}

	/**
	 * Replacements run in order on the whole string, e.g. "a~eQ~1~pL~2" becomes "a=1+2". A null
	 * argument throws, and the caller filters null out first.
	 */
	public static String fixConfigurationString(final String rawConfiguration) {
		return rawConfiguration.replace(ENCODE_STRING_PLUS, "+")
				.replace(ENCODE_STRING_EQUAL, "=")
				.replace(ENCODE_STRING_AMPERSAND, "&");
	}

	/**
	 * The basic Base64 decoder throws IllegalArgumentException on characters outside its alphabet,
	 * and malformed gzip data throws IOException; the inflated bytes are read as UTF-8.
	 */
	public static String decompressString(final String compressedBase64) throws IOException {
		// Decode Base64 to bytes
		final byte[] compressedBytes = Base64.getDecoder().decode(compressedBase64);

		// Setup GZIP decompression
		try (ByteArrayInputStream byteStream = new ByteArrayInputStream(compressedBytes);
			 GZIPInputStream gzipStream = new GZIPInputStream(byteStream);
			 ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {

			// Decompress directly into output stream
			gzipStream.transferTo(outputStream);
			return outputStream.toString(StandardCharsets.UTF_8);
		}
	}

	private void updateCustomField(final String fieldName, final JSONObject configuration) {
		updateCustomField(fieldName, configuration, false);
	}

	/**
	 * Acts only when the trimmed value starts with "customfield_", and writes the trimmed form
	 * back when a mapping exists. In bands mode the ID ends at the first '~', and the rest,
	 * including the '~', is kept. Example: "customfield_10010~3" with 10010→20020 becomes
	 * "customfield_20020~3". Without a '~', an empty ID is looked up.
	 */
	private void updateCustomField(final String fieldName, final JSONObject configuration, final boolean isFieldForBands) {
		final String fieldValue = configuration.optString(fieldName, "").trim();
		if (!fieldValue.isEmpty() && fieldValue.startsWith("customfield_")) {

			String suffix = "";
			final String customFieldId;
			if (isFieldForBands) {
				// 12 is the length of "customfield_", so the search starts right after the prefix.
				final int delimiterIndex = fieldValue.indexOf('~', 12);
				if (delimiterIndex > -1) {
					customFieldId = fieldValue.substring(12, delimiterIndex);
					suffix = fieldValue.substring(delimiterIndex);
				} else {
					customFieldId = "";
				}
			} else {
				customFieldId = fieldValue.substring(12);
			}

			final String updatedValue = this.customFieldMappings.get(customFieldId);
			if (updatedValue != null) {
				String valueToWrite = "customfield_" + updatedValue + (isFieldForBands ? suffix : "");
				configuration.put(fieldName, valueToWrite);
			} else {
				log.error("'{}' field mapping not found for: {}", fieldName, fieldValue);
			}
		}
	}

	/**
	 * Entries that are not custom fields are returned unchanged. A custom field with no mapping
	 * returns null, so updateArrayField leaves it in place and logs.
	 */
	private void updateArrayFieldThatMightIncludeCustomFields(final String fieldName, final JSONObject configuration) {
		updateArrayField(configuration, fieldName, arrayValue -> {
			if (!arrayValue.startsWith("customfield_")) {
				return arrayValue;
			}
			final String updatedCustomFieldId = this.customFieldMappings.get(arrayValue.substring(12));
			return updatedCustomFieldId != null ? "customfield_" + updatedCustomFieldId : null;
		});
	}

	/**
	 * Does nothing unless the named field holds a JSON object; strings and other types are left
	 * alone.
	 */
	private void updateNestedArrayField(
			final JSONObject configuration,
			final String objectFieldName,
			final String arrayFieldName,
			final Function<String, String> mappingFunction) {

		final JSONObject nestedObject = configuration.optJSONObject(objectFieldName);
		if (nestedObject == null) {
			return;
		}

		updateArrayField(nestedObject, arrayFieldName, mappingFunction);
	}

	/**
	 * Rewrites custom-field IDs in tableSettings.rows, cols or vals using the same rule as the
	 * issueFields array.
	 */
	private void updateTableSettingsCustomFieldArray(final JSONObject configuration, final String fieldName) {
		updateNestedArrayField(configuration, "tableSettings", fieldName, arrayValue -> {
			if (!arrayValue.startsWith("customfield_")) {
				return arrayValue;
			}
			final String updatedCustomFieldId = this.customFieldMappings.get(arrayValue.substring(12));
			return updatedCustomFieldId != null ? "customfield_" + updatedCustomFieldId : null;
		});
	}

	private void updateArrayFieldWithCommaSeparatedIdsTransformedToString(
			final JSONObject configuration,
			final String fieldName,
			final Map<String, String> mappings) {
		// Each trimmed element is looked up whole in the given map; unmapped elements keep their
		// original value.
		updateArrayField(configuration, fieldName, mappings::get);
	}

	/**
	 * fieldsToDisplay holds a JSON array serialised as a string, so it is parsed, edited and
	 * written back as a string. Elements are either ID strings or objects with an "id". If parsing
	 * fails the exception is logged and the field keeps its old text, because the write-back comes
	 * last.
	 */
	private void updateFieldsToDisplayField(final JSONObject configuration) {
		final String value = configuration.optString("fieldsToDisplay");
		if (StringUtils.isBlank(value)) {
			return;
		}

		try {
			// Parse the JSON array
			JSONArray arrayValues = new JSONArray(value);

			// Process each item in the array
			for (int i = 0; i < arrayValues.length(); i++) {
				final Object item = arrayValues.get(i);
				JSONObject obj = null;

				// Handle both JSONObject and String types
				final String id;
				if (item instanceof JSONObject) {
					obj = (JSONObject) item;
					id = obj.optString("id", "");
				} else if (item instanceof String) {
					id = (String) item;
				} else {
					log.error("Invalid item type in fieldsToDisplay array: {}",
							item != null ? item.getClass().getName() : "<null>");
					continue;
				}

				if (StringUtils.isBlank(id)) {
					log.warn("Empty id found in fieldsToDisplay array at index {}", i);
					continue;
				}

				// Check if the id needs to be replaced
				if (id.startsWith("customfield_")) {

					final String updatedId = this.customFieldMappings.get(id.substring(12));
					if (updatedId == null) {
						log.warn("No mapping found for id '{}' in fieldsToDisplay array at index {}", id, i);
						continue;
					}

					// Create new ID with prefix
					String newId = "customfield_" + updatedId;

					// Update the item based on its type
					if (obj != null) {
						obj.put("id", newId);
						arrayValues.put(i, obj);
					} else {
						arrayValues.put(i, newId);
					}
				}
			}

			// Update the configuration with the modified array
			configuration.put("fieldsToDisplay", arrayValues.toString());
		} catch (Exception e) {
			log.error("Error updating fieldsToDisplay field: {}", e.getMessage());
		}
	}

	/**
	 * Works only when the field is a real JSON array; optJSONArray returns null for missing or
	 * non-array values. Elements are read with optString, so a mapped number is written back as a
	 * string. Elements that are empty or map to null keep their original value.
	 */
	private void updateArrayField(final JSONObject configuration, final String fieldName, final Function<String, String> mappingFunction) {

		final JSONArray arrayField = configuration.optJSONArray(fieldName);
		if (arrayField == null) {
			return;
		}

		for (int i = 0; i < arrayField.length(); i++) {
			final String arrayValue = arrayField.optString(i, "").trim();
			if (arrayValue.isEmpty()) {
				log.warn("Empty value found in the list for field '{}'", fieldName);
				continue;
			}

			final String mappedValue = mappingFunction.apply(arrayValue);
			if (mappedValue != null) {
				arrayField.put(i, mappedValue);
			} else {
				log.warn("No mapping found for value '{}' in the list for field '{}'", arrayValue, fieldName);
			}
		}
	}

	/**
	 * Entries look like "<linkTypeId>~<rest>"; only the ID part is mapped. Example: "10000~inward"
	 * with 10000→10100 becomes "10100~inward". An entry with no '~', or with '~' first, maps to
	 * null and is left unchanged.
	 */
	private void updateSelectedLinkTypes(final JSONObject configuration) {
		updateArrayField(configuration, "selectedLinkTypes", arrayValue -> {
			final int delimiterPosition = arrayValue.indexOf('~');
			if (delimiterPosition < 1) {
				return null;
			}
			final String updatedValue = this.linkTypesMappings.get(arrayValue.substring(0, delimiterPosition));
			return (updatedValue != null) ? (updatedValue + arrayValue.substring(delimiterPosition)) : null;
		});
	}

	private void updateField(final String fieldName, final String suffix, final JSONObject configuration, final Map<String, String> mappings) {
		updateField(fieldName, suffix, configuration, mappings, null);
	}

	/**
	 * opt returns null for a missing key, so absent fields are skipped. The value is looked up by
	 * its string form, so a numeric 10200 matches key "10200", and the mapped value is stored as a
	 * string.
	 */
	private void updateField(final String fieldName, final String suffix, final JSONObject configuration
			, final Map<String, String> mappings, final List<String> valuesToIgnore) {
		final String completeFieldName = fieldName + suffix;
		final Object fieldValue = configuration.opt(completeFieldName);
		if (fieldValue == null) return;
		if (valuesToIgnore != null && valuesToIgnore.contains(fieldValue.toString())) return;
		final String mappedFieldValue = mappings.get(fieldValue.toString());
		if (mappedFieldValue != null) {
			configuration.put(completeFieldName, mappedFieldValue);
		} else {
			log.error("Mapping not found for field '{}' with value '{}'", completeFieldName, fieldValue);
		}
	}

	/**
	 * The eight server colors map to named cloud colors; any other value gives null, and the
	 * caller then omits the color key.
	 */
	private String getCloudColor(final Color color) {
		switch (color) {
			case color1:
				return "blue";
			case color2:
				return "red";
			case color3:
				return "yellow";
			case color4:
				return "green";
			case color5:
				return "cyan";
			case color6:
				return "purple";
			case color7:
				return "gray";
			case color8:
				return "white";
			default:
				return null;
		}
	}

	/**
	 * fieldsDisplayMode holds a JSON object serialised as a string. Custom-field keys are renamed
	 * to their cloud IDs while their values are kept, then the object is written back as a string;
	 * a parse failure leaves the field unchanged.
	 */
	private void updateFieldsDisplayMode(JSONObject configuration) {
		final String value = configuration.optString("fieldsDisplayMode", "");
		if (StringUtils.isBlank(value)) {
			return;
		}

		try {
			JSONObject fieldsDisplayMode = new JSONObject(value);

			// Iterating a copy of the keys lets the loop remove and add keys, and renamed keys are
			// not visited again. A renamed key equal to an existing key overwrites that key's
			// value.
			ArrayList<String> keys = new ArrayList<>(fieldsDisplayMode.keySet());

			// Process each key in the fieldsDisplayMode object
			for (String key : keys) {
				// Only process keys that start with "customfield_"
				if (!key.startsWith("customfield_")) {
					continue;
				}

				final String updatedCustomFieldId = this.customFieldMappings.get(key.substring(12));
				if (updatedCustomFieldId == null) {
					log.warn("No mapping found for custom field '{}'", key);
					continue;
				}

				final String updatedKey = "customfield_" + updatedCustomFieldId;
				final Object fieldValue = fieldsDisplayMode.get(key);
				fieldsDisplayMode.remove(key);
				fieldsDisplayMode.put(updatedKey, fieldValue);
			}

			// Update the configuration with the modified fieldsDisplayMode object
			configuration.put("fieldsDisplayMode", fieldsDisplayMode.toString());
		} catch (Exception e) {
			log.error("Error updating fieldsDisplayMode: {}", e.getMessage());
		}
	}

	private static void uploadExportData(final AppCloudForgeMigrationGateway forgeMigrationGateway, final JSONArray gadgetsArray) {
		log.error("Uploading data");
		// Each call creates a separate app data entry holding one JSON array of gadgets; an
		// IOException is logged and rethrown so the export is not completed.
		try (final OutputStream dataStream = forgeMigrationGateway.createAppData()) {
			// The whole array is serialised in memory as UTF-8; try-with-resources closes the
			// stream even when the write throws.
			final byte[] jsonBytes = gadgetsArray.toString().getBytes(StandardCharsets.UTF_8);
			dataStream.write(jsonBytes);
		} catch (IOException e) {
			log.error("Error creating app data: {}", e.getMessage());
			throw new UncheckedIOException("Error creating app data", e);
		}

		log.error("Data uploaded");
	}

	/**
	 * Pages through "jira:portalPage" 50 entries at a time. Pairs that are not both numeric are
	 * logged and skipped, and a repeated server ID keeps the last value seen.
	 */
	private static @NonNull HashMap<Long, Long> getDashboardsIdMappings(final AppCloudForgeMigrationGateway forgeMigrationGateway) {
		final HashMap<Long, Long> dashboardIdMappings = new HashMap<>();
		final PaginatedMapping paginatedMapping = forgeMigrationGateway.getPaginatedMapping("jira:portalPage", 50);
		while (paginatedMapping.next()) {
			final Map<String, String> mappings = paginatedMapping.getMapping();
			for (Entry<String, String> mapping : mappings.entrySet()) {
				try {
					dashboardIdMappings.put(Long.parseLong(mapping.getKey()), Long.parseLong(mapping.getValue()));
				} catch (NumberFormatException e) {
					log.error("Could not parse dashboard IDs '{}', '{}': {}", mapping.getKey(), mapping.getValue(), e.getMessage());
				}
			}
		}
		return dashboardIdMappings;
	}

	/**
	 * Keeps only "identity:user" keys that start with the user-key prefix and have text after it,
	 * lowercases them and strips the prefix. Example: "JIRA.USERKEY/JSmith" becomes key "jsmith".
	 * Values are stored unchanged.
	 */
	private static @NonNull Map<String, String> createUsersMappingCollection(final AppCloudForgeMigrationGateway forgeMigrationGateway) {
		final Map<String, String> usersMapping = new HashMap<>();
		final PaginatedMapping paginatedMapping = forgeMigrationGateway.getPaginatedMapping("identity:user", 50);
		while (paginatedMapping.next()) {
			for (Entry<String, String> entry : paginatedMapping.getMapping().entrySet()) {
				final String key = entry.getKey().toLowerCase(Locale.ROOT);
				if (key.startsWith(USER_MAPPING_USER_KEY_PREFIX) && key.length() > LEN_USER_MAPPING_USER_KEY_PREFIX) {
					usersMapping.put(key.substring(LEN_USER_MAPPING_USER_KEY_PREFIX), entry.getValue());
				}
			}
		}
		return usersMapping;
	}

	/**
	 * Merges all pages of a namespace into one map; a key repeated on a later page overwrites the
	 * earlier value.
	 */
	private static @NonNull Map<String, String> getMappingsCollection(final AppCloudForgeMigrationGateway forgeMigrationGateway, final String namespace) {
		final Map<String, String> mappings = new HashMap<>();
		final PaginatedMapping paginatedMapping = forgeMigrationGateway.getPaginatedMapping(namespace, 50);
		while (paginatedMapping.next()) {
			mappings.putAll(paginatedMapping.getMapping());
		}
		return mappings;
	}
}
