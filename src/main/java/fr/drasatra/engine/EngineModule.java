package fr.drasatra.engine;

/**
 * Holds the engine settings given through the Builder.
 */
public class EngineModule {

    //applicationID       - selected application
    //defaultRunMode      - default run mode : PROD / PRE_PROD / DEV
    //contactSortingMethod- method to sort contacts
    //provisioningAddress - address to contact for provisioning, per run mode (Prod/PreProd/Dev)
    protected static String applicationID;
    /**
     * Expected to be "PROD", "PRE_PROD" or "DEV". Engine treats other values as PROD and fails on
     * null.
     */
    protected static String defaultRunMode;
    protected static String contactSortingMethod;
    protected static String provisioningAddressProd;
    protected static String provisioningAddressPreProd;
    protected static String provisioningAddressDev;

    /**
     * Writes straight into the static fields, so the latest init() replaces every setting
     * process-wide, and any setter not called leaves its field null. Engine's constructor reads
     * these values once, while getProvisioningDomain() reads the addresses at each call.
     */
    private EngineModule(Builder builder) {
        applicationID = builder.applicationID;
        contactSortingMethod = builder.contactSortingMethod;
        defaultRunMode = builder.defaultRunMode;
        provisioningAddressProd = builder.provisioningAddressProd;
        provisioningAddressPreProd = builder.provisioningAddressPreProd;
        provisioningAddressDev = builder.provisioningAddressDev;
    }

    /**
     * Builder Class
     * Set all info use by library.
     */
    public static class Builder {
        /**
         * Holds values until init(); every setter returns this for chaining.
         */
        private String applicationID;
        private String defaultRunMode;
        private String contactSortingMethod;
        private String provisioningAddressProd;
        private String provisioningAddressPreProd;
        private String provisioningAddressDev;

        /**
         * Set ApplicationID to be used
         * @param applicationID     ApplicationID
         *
         * @return instance of the builder
         */
        public Builder setApplicationID(String applicationID) {
            this.applicationID = applicationID;
            return this;
        }

        /**
         * Set Sorting Method to be used to sort lists
         * @param contactSortingMethod  Sorting Method
         *
         * @return instance of the builder
         */
        public Builder setContactSortingMethod(String contactSortingMethod) {
            this.contactSortingMethod = contactSortingMethod;
            return this;
        }

        /**
         * Set defaultRunMode to be used at the start of the application
         * @param defaultRunMode    Run Mode
         *
         * @return instance of the builder
         */
        public Builder setDefaultRunMode(String defaultRunMode) {
            this.defaultRunMode = defaultRunMode;
            return this;
        }

        /**
         * Set provisioningAddressProd to be used
         * @param provisioningAddressProd   Provisioning Address Production
         *
         * @return instance of the builder
         */
        public Builder setProvisioningAddressProd(String provisioningAddressProd) {
            this.provisioningAddressProd = provisioningAddressProd;
            return this;
        }

        /**
         * Set provisioningAddressPreProd to be used
         * @param provisioningAddressPreProd   Provisioning Address PreProduction
         *
         * @return instance of the builder
         */
        public Builder setProvisioningAddressPreProd(String provisioningAddressPreProd) {
            this.provisioningAddressPreProd = provisioningAddressPreProd;
            return this;
        }

        /**
         * Set provisioningAddressDev to be used
         * @param provisioningAddressDev   Provisioning Address Development
         *
         * @return instance of the builder
         */
        public Builder setProvisioningAddressDev(String provisioningAddressDev) {
            this.provisioningAddressDev = provisioningAddressDev;
            return this;
        }

        /**
         * Use Builder arguments to create and initialize the module
         * @return instance of the module
         */
        public EngineModule init() {
            // The returned object carries no state of its own; the effect is the assignment to the
            // statics.
            return new EngineModule(this);
        }
    }
}
