/*
 * Builds fixed groups of license policies once, when the class loads, and hands them out by group
 * name. Each group is a list of LicensePolicy values whose delay and frequency are written with
 * the second-based constants of ILicensePolicy. A caller passes one of the five name strings to
 * getPolicies and gets back the matching list.
 */
package com.garbelia.license.policies;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicensePoliciesFactory {

    /**
     * Delays grow by five days per step: 0, 5, 10 and 15 days. Frequency shrinks from 30 to 10,
     * then 5, then 0 minutes; for example, validityPolicy_2 holds delay 432000 and frequency 600.
     */
    protected static ILicensePolicy validityPolicy_1 = new LicensePolicy(0L, 30L * ILicensePolicy.MINUTE, 30L);
    protected static ILicensePolicy validityPolicy_2 = new LicensePolicy(5L * ILicensePolicy.DAY, 10L * ILicensePolicy.MINUTE, 120L);
    protected static ILicensePolicy validityPolicy_3 = new LicensePolicy(10L * ILicensePolicy.DAY, 5L * ILicensePolicy.MINUTE, 120L);
    protected static ILicensePolicy validityPolicy_4 = new LicensePolicy(15L * ILicensePolicy.DAY, 0L, 60L);

    protected static ILicensePolicy serverIdPolicy_1 = new LicensePolicy(7L * ILicensePolicy.HOUR, 15L * ILicensePolicy.MINUTE, 60L);

    protected static ILicensePolicy developerPolicy_1 = new LicensePolicy(4L * ILicensePolicy.HOUR, 5L * ILicensePolicy.MINUTE, 60L);

    protected static ILicensePolicy usagePolicy_1 = new LicensePolicy(0L, 60L * ILicensePolicy.MINUTE, 30L);

    protected static ILicensePolicy licenseTypePolicy_1 = new LicensePolicy(0L, 2L * ILicensePolicy.MINUTE, 30L);

    // Tests
    protected static ILicensePolicy serverIdPolicyTest_1 = new LicensePolicy(3L * ILicensePolicy.MINUTE, 2L * ILicensePolicy.MINUTE, 30L);
    /**
     * None of these test policies is put into any list of the policies map, so getPolicies never
     * returns them.
     */
    protected static ILicensePolicy serverIdPolicyTest_2 = new LicensePolicy(6L * ILicensePolicy.MINUTE, 1L * ILicensePolicy.MINUTE, 30L);

    protected static ILicensePolicy validityPolicyTest = new LicensePolicy(10L * ILicensePolicy.DAY, 2L * ILicensePolicy.MINUTE, 5L);

    protected static ILicensePolicy usagePolicyTest = new LicensePolicy(0L, 1L * ILicensePolicy.MINUTE, 10L);

    protected static ILicensePolicy licenseTypePolicyTest = new LicensePolicy(0L, 60L * ILicensePolicy.SECOND, 10L);

    public static String VALIDITY_POLICIES = "ValidityPolicies";
    public static String DEVELOPER_POLICIES = "DeveloperPolicies";
    public static String SERVERID_POLICIES = "ServerIdPolicies";
    public static String USAGE_POLICIES = "UsagePolicies";
    public static String LICENSETYPE_POLICIES = "LicenseTypesPolicies";

    /**
     * The static block below fills this map. Static initializers run in textual order, so the
     * policy and name fields above must stay before it, or the lists would hold nulls.
     */
    private static Map<String, List<ILicensePolicy>> policies = new HashMap<String, List<ILicensePolicy>>();

    static {
        policies.put(VALIDITY_POLICIES, getValidityPolicies());
        policies.put(DEVELOPER_POLICIES, getDeveloperPolicies());
        policies.put(SERVERID_POLICIES, getServerIdPolicies());
        policies.put(USAGE_POLICIES, getUsagePolicies());
        policies.put(LICENSETYPE_POLICIES, getLicenseTypePolicies());
    }

    /**
     * Returns null for an unknown name. It hands out the same shared list on every call, so a
     * change to that list is seen by later callers; reassigning a policy field afterwards leaves
     * the lists unchanged.
     */
    public static List<ILicensePolicy> getPolicies(String _policiesName) {
        return policies.get(_policiesName);
    }

    protected static List<ILicensePolicy> getValidityPolicies() {
        List<ILicensePolicy> policies = new ArrayList<ILicensePolicy>(4);
        policies.add(validityPolicy_1);
        policies.add(validityPolicy_2);
        policies.add(validityPolicy_3);
        policies.add(validityPolicy_4);

        return policies;
    }

    protected static List<ILicensePolicy> getServerIdPolicies() {
        List<ILicensePolicy> policies = new ArrayList<ILicensePolicy>(1);
        policies.add(serverIdPolicy_1);
        return policies;
    }

    protected static List<ILicensePolicy> getDeveloperPolicies() {
        List<ILicensePolicy> policies = new ArrayList<ILicensePolicy>(1);
        policies.add(developerPolicy_1);
        return policies;
    }

    protected static List<ILicensePolicy> getUsagePolicies() {
        List<ILicensePolicy> policies = new ArrayList<ILicensePolicy>(1);
        policies.add(usagePolicy_1);
        return policies;
    }

    protected static List<ILicensePolicy> getLicenseTypePolicies() {
        List<ILicensePolicy> policies = new ArrayList<ILicensePolicy>(1);
        policies.add(licenseTypePolicy_1);
        return policies;
    }

}
