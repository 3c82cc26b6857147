/*
 * Builds the Migration that upgrades the schema from an old version to a newer one between 27 and
 * 45. createMigration picks a per-target method by the new version. That method returns a step
 * object when the old version is exactly one below (or 41 for target 43), and otherwise a
 * MigrationComposite. createMigrationComposite fills that composite by calling createMigration
 * once per version step, so long upgrades reuse the single steps in ascending order. An unknown
 * target always throws IllegalArgumentException, while an unlisted old version throws for targets
 * 28 and 29 but yields null for targets 30 to 45.
 */
package ru.pelraro.mailbox.content.migration;

public class MigrationFactory {
    /**
     * Some unsupported pairs give null rather than an exception, e.g. createMigration(45, 45) or
     * createMigration(26, 40), so callers must check the result before calling migrate.
     */
    public static Migration createMigration(int oldVersion, int newVersion) throws IllegalArgumentException {
        // Only the target version is checked here; whether the old version is supported is decided
        // by the per-target method.
        switch (newVersion) {
            case 28: {
                return onCreateMigrationTo28(oldVersion);
            }
            case 29: {
                return onCreateMigrationTo29(oldVersion);
            }
            case 30: {
                return onCreateMigrationTo30(oldVersion);
            }
            case 31: {
                return onCreateMigrationTo31(oldVersion);
            }
            case 32: {
                return onCreateMigrationTo32(oldVersion);
            }
            case 33: {
                return onCreateMigrationTo33(oldVersion);
            }
            case 34: {
                return onCreateMigrationTo34(oldVersion);
            }
            case 35: {
                return onCreateMigrationTo35(oldVersion);
            }
            case 36: {
                return onCreateMigrationTo36(oldVersion);
            }
            case 37: {
                return onCreateMigrationTo37(oldVersion);
            }
            case 38: {
                return onCreateMigrationTo38(oldVersion);
            }
            case 39: {
                return onCreateMigrationTo39(oldVersion);
            }
            case 40: {
                return onCreateMigrationTo40(oldVersion);
            }
            case 41: {
                return onCreateMigrationTo41(oldVersion);
            }
            case 42: {
                return onCreateMigrationTo42(oldVersion);
            }
            case 43: {
                return onCreateMigrationTo43(oldVersion);
            }
            case 44: {
                return onCreateMigrationTo44(oldVersion);
            }
            case 45: {
                return onCreateMigrationTo45(oldVersion);
            }
            // Any target outside 28..45 lands here, whatever the old version.
            default: {
                throw new IllegalArgumentException("no migration specified for the upgrade from " + oldVersion + " to " + newVersion);
            }
        }
    }

    /**
     * Old versions 27 to 43 are chained one version at a time, so this path uses From41To42 and
     * From42To43 rather than From41To43; e.g. 41 to 45 runs From41To42, From42To43, From43To44,
     * From44To45.
     */
    private static Migration onCreateMigrationTo45(int oldVersion) {
        switch (oldVersion) {
            case 44: {
                return createMigration44To44();
            }
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            {
                return createMigrationComposite(oldVersion, 45);
            }
            // Old versions below 27, or at 45 and above, give null.
            default: {
                return null;
            }
        }
    }

    /**
     * Returns the From44To45 step; reached only for an upgrade from exactly 44 to 45.
     */
    private static Migration createMigration44To44() {
        return new From44To45();
    }

    /**
     * Unlike target 45, old versions 41 and below cross from 41 to 43 with the single From41To43
     * step. Trace for 39 to 44: createMigrationComposite(39, 41) yields From39To40 and From40To41,
     * then From41To43 and From43To44 are appended in that order.
     */
    private static Migration onCreateMigrationTo44(int oldVersion) {
        switch (oldVersion) {
            case 43: {
                return createMigration43To44();
            }
            // From 42 the chain is createMigration(42, 43) then (43, 44), giving From42To43 and
            // From43To44.
            case 42: {
                return createMigrationComposite(oldVersion, 44);
            }
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            {
                // The cast holds because createMigrationComposite always builds a
                // MigrationComposite; the composite keeps insertion order, so the two steps added
                // here run after the chained ones.
                MigrationComposite migrationComposite = (MigrationComposite) createMigrationComposite(oldVersion, 41);
                migrationComposite.addChild(createMigration41To43());
                migrationComposite.addChild(createMigration43To44());
                return migrationComposite;
            }
            case 41: {
                // Starting at 41 there is no chained prefix, so an empty composite takes just the
                // two steps.
                MigrationComposite migrationComposite = new MigrationComposite();
                migrationComposite.addChild(createMigration41To43());
                migrationComposite.addChild(createMigration43To44());
                return migrationComposite;
            }
            // Old versions below 27, or at 44 and above, give null instead of an exception.
            default: {
                return null;
            }
        }
    }

    /**
     * Versions 27 to 40 are chained up to 41 and then finished with From41To43, so no path to 43
     * uses From41To42.
     */
    private static Migration onCreateMigrationTo43(int oldVersion) {
        switch (oldVersion) {
            case 42: {
                return createMigration42To43();
            }
            case 41: {
                return createMigration41To43();
            }
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40: {
                // E.g. 40 to 43 becomes From40To41 followed by From41To43.
                MigrationComposite migrationComposite = (MigrationComposite) createMigrationComposite(oldVersion, 41);
                migrationComposite.addChild(createMigration41To43());
                return migrationComposite;
            }
            default: {
                return null;
            }
        }
    }

    /**
     * From41To42 is used only for target 42 and by the target-45 chain when the old version is 41
     * or lower.
     */
    private static Migration onCreateMigrationTo42(int oldVersion) {
        switch (oldVersion) {
            case 41: {
                return createMigration41To42();
            }
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40: {
                // E.g. 39 to 42 chains From39To40, From40To41 and From41To42.
                return createMigrationComposite(oldVersion, 42);
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Same pattern as every target from 30 to 42: the version just below gets its own step,
     * versions from 27 up are chained through createMigrationComposite, and anything else returns
     * null.
     */
    private static Migration onCreateMigrationTo41(int oldVersion) {
        switch (oldVersion) {
            case 40: {
                return createMigration40To41();
            }
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39: {
                return createMigrationComposite(oldVersion, 41);
            }
            default: {
                return null;
            }
        }
    }

    /**
     * E.g. 36 to 40 chains From36To37, From37To38, From38To39 and From39To40.
     */
    private static Migration onCreateMigrationTo40(int oldVersion) {
        switch (oldVersion) {
            case 39: {
                return createMigration39To40();
            }
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38: {
                return createMigrationComposite(oldVersion, 40);
            }
            default: {
                return null;
            }
        }
    }

    private static Migration onCreateMigrationTo39(int oldVersion) {
        switch (oldVersion) {
            case 38: {
                return createMigration38To39();
            }
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37: {
                return createMigrationComposite(oldVersion, 39);
            }
            default: {
                return null;
            }
        }
    }

    private static Migration onCreateMigrationTo38(int oldVersion) {
        switch (oldVersion) {
            case 37: {
                return createMigration37To38();
            }
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36: {
                return createMigrationComposite(oldVersion, 38);
            }
            default: {
                return null;
            }
        }
    }

    /**
     * These step factories return a new instance on each call, so every composite gets its own
     * step objects.
     */
    private static Migration createMigration37To38() {
        return new From37To38();
    }

    private static Migration createMigration38To39() {
        return new From38To39();
    }

    private static Migration createMigration39To40() {
        return new From39To40();
    }

    private static Migration createMigration40To41() {
        return new From40To41();
    }

    private static Migration createMigration41To42() {
        return new From41To42();
    }

    private static Migration createMigration42To43() {
        return new From42To43();
    }

    private static Migration onCreateMigrationTo37(int oldVersion) {
        switch (oldVersion) {
            case 36: {
                return createMigration36To37();
            }
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35: {
                return createMigrationComposite(oldVersion, 37);
            }
            default: {
                return null;
            }
        }
    }

    private static Migration onCreateMigrationTo36(int oldVersion) {
        switch (oldVersion) {
            case 35: {
                return createMigration35to36Migration();
            }
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34: {
                return createMigrationComposite(oldVersion, 36);
            }
            default: {
                return null;
            }
        }
    }

    private static Migration onCreateMigrationTo35(int oldVersion) {
        switch (oldVersion) {
            case 34: {
                return createMigration34to35Migration();
            }
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33: {
                return createMigrationComposite(oldVersion, 35);
            }
            default: {
                return null;
            }
        }
    }

    private static Migration onCreateMigrationTo34(int oldVersion) {
        switch (oldVersion) {
            case 33: {
                return createMigration33to34Migration();
            }
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32: {
                return createMigrationComposite(oldVersion, 34);
            }
            default: {
                return null;
            }
        }
    }

    private static Migration onCreateMigrationTo33(int oldVersion) {
        switch (oldVersion) {
            case 32: {
                return createMigration32to33Migration();
            }
            case 27:
            case 28:
            case 29:
            case 30:
            case 31: {
                return createMigrationComposite(oldVersion, 33);
            }
            default: {
                return null;
            }
        }
    }

    private static Migration onCreateMigrationTo32(int oldVersion) {
        switch (oldVersion) {
            case 31: {
                return createMigration31to32Migration();
            }
            case 27:
            case 28:
            case 29:
            case 30: {
                return createMigrationComposite(oldVersion, 32);
            }
            default: {
                return null;
            }
        }
    }

    private static Migration onCreateMigrationTo31(int oldVersion) {
        switch (oldVersion) {
            case 30: {
                return createMigration30to31Migration();
            }
            case 27:
            case 28:
            case 29: {
                return createMigrationComposite(oldVersion, 31);
            }
            default: {
                return null;
            }
        }
    }

    /**
     * The lowest target on the null-returning pattern; 27 and 28 are chained through
     * createMigrationComposite.
     */
    private static Migration onCreateMigrationTo30(int oldVersion) {
        switch (oldVersion) {
            case 29: {
                return createMigration29to30Migration();
            }
            case 27:
            case 28: {
                return createMigrationComposite(oldVersion, 30);
            }
            default: {
                return null;
            }
        }
    }

    /**
     * 27 is the oldest old version handled, so any chain that begins at 27 starts with this 27 to
     * 28 step.
     */
    private static Migration onCreateMigrationTo28(int oldVersion) throws IllegalArgumentException {
        switch (oldVersion) {
            case 27: {
                return onCreate27to28Migration();
            }
            default: {
                // Unlike targets 30 and up, an unlisted old version here throws rather than
                // returning null.
                throw new IllegalArgumentException("no migration specified for the upgrade from " + oldVersion + " to 28");
            }
        }
    }

    private static Migration onCreateMigrationTo29(int oldVersion) throws IllegalArgumentException {
        switch (oldVersion) {
            case 28: {
                return onCreate28to29Migration();
            }
            // 27 to 29 becomes From27To28 then From28To29 through the chain.
            case 27: {
                return createMigrationComposite(oldVersion, 29);
            }
            default: {
                throw new IllegalArgumentException("no migration specified for the upgrade from " + oldVersion + " to 29");
            }
        }
    }

    // Chains single-step migrations from oldVersion up to newVersion
    private static Migration createMigrationComposite(int oldVersion, int newVersion) {
        // For each i + 1 in 28..45, createMigration(i, i + 1) hits that target's one-below case,
        // so the recursion goes one level deep and adds one step object per version.
        MigrationComposite migrationComposite = new MigrationComposite();
        // If oldVersion is not below newVersion, the loop adds nothing and the returned composite
        // migrates nothing.
        for (int i = oldVersion; i < newVersion; i++) {
            migrationComposite.addChild(createMigration(i, i + 1));
        }
        return migrationComposite;
    }

    private static Migration onCreate27to28Migration() {
        return new From27To28();
    }

    private static Migration onCreate28to29Migration() {
        return new From28To29();
    }

    private static Migration createMigration29to30Migration() {
        return new From29To30();
    }

    private static Migration createMigration30to31Migration() {
        return new From30To31();
    }

    private static Migration createMigration31to32Migration() {
        return new From31To32();
    }

    private static Migration createMigration32to33Migration() {
        return new From32To33();
    }

    private static Migration createMigration33to34Migration() {
        return new From33To34();
    }

    private static Migration createMigration34to35Migration() {
        return new From34To35();
    }

    private static Migration createMigration35to36Migration() {
        return new From35To36();
    }

    private static Migration createMigration36To37() {
        return new From36To37();
    }

    private static Migration createMigration43To44() {
        return new From43To44();
    }

    /**
     * The two-version step appears only on paths to 43 and 44; chains to 45 never create it.
     */
    private static Migration createMigration41To43() {
        return new From41To43();
    }
}
