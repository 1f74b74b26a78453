/*
 * Maps a connection-data response into nested classes. The authenticated user carries a subject
 * descriptor, a provider display name and a properties block, whose Account entry holds its text
 * under the $value key. Callers reach that text by walking getAuthenticatedUser, getProperties,
 * getAccountUser and getValue. A level absent from the JSON leaves its field null, except where
 * the null handling below applies.
 */
package com.teltetro.great.gadgets.common.ws.beans.azure;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

public class AzureConnectionData {

    /**
     * A JSON null here becomes an empty AuthenticatedUser, while an absent key still leaves the
     * field null.
     */
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private AuthenticatedUser authenticatedUser;

    private String instanceId;

    public static class AuthenticatedUser{

        /**
         * A JSON null here becomes an empty string instead of null.
         */
        @JsonSetter(nulls = Nulls.AS_EMPTY)
        private String subjectDescriptor;
        private String providerDisplayName;
        private PropertiesUser properties;
        public static class PropertiesUser{

            /**
             * The annotation binds the JSON key Account to this field, while the accessors below
             * use the name accountUser.
             */
            @JsonProperty("Account")
            private AccountUser Account;

            public AccountUser getAccountUser() {
                return Account;
            }
            public void setAccountUser(AccountUser accountUser) {
                Account = accountUser;
            }
            public static class AccountUser{

                /**
                 * The account text is read from the literal JSON key $value.
                 */
                @JsonProperty("$value")
                private String value;

                public void setValue(String value) {
                    this.value = value;
                }

                public String getValue() {
                    return value;
                }

            }

        }
        public String getSubjectDescriptor() {
            return subjectDescriptor;
        }
        public String getProviderDisplayName() {
            return providerDisplayName;
        }
        public void setSubjectDescriptor(String subjectDescriptor) {
            this.subjectDescriptor = subjectDescriptor;
        }
        public void setProperties(PropertiesUser properties) {
            this.properties = properties;
        }
        public void setProviderDisplayName(String providerDisplayName) {
            this.providerDisplayName = providerDisplayName;
        }
        public PropertiesUser getProperties() {
            return properties;
        }
    }

    public AuthenticatedUser getAuthenticatedUser() {
        return authenticatedUser;
    }

    public void setAuthenticatedUser(AuthenticatedUser authenticatedUser) {
        this.authenticatedUser = authenticatedUser;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }
}
