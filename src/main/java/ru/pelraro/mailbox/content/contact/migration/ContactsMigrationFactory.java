/*
 * Builds the Migration that upgrades the contacts database between two schema versions, choosing
 * first by the target version and then by the source version. Three upgrades are known: 1→2, 2→3,
 * and 1→3. The 1→3 upgrade is a MigrationComposite that chains the two single steps in order.
 * Every other pair of versions throws IllegalArgumentException.
 */
package ru.pelraro.mailbox.content.contact.migration;

import ru.pelraro.mailbox.content.migration.Migration;
import ru.pelraro.mailbox.content.migration.MigrationComposite;

public class ContactsMigrationFactory {

	/**
	 * Example: createMigration(1, 3) goes to onCreateMigrationTo3(1), then onCreate1to3Migration,
	 * and returns a composite running From1To2 then From2To3. Same-version, downgrade or unknown
	 * pairs such as (3, 3) or (2, 4) reach a default branch and throw.
	 */
	public static Migration createMigration(int previousVersion, int version) throws IllegalArgumentException {
		Migration migration;
		switch (version) {
			case 2:
				migration = onCreateMigrationTo2(previousVersion);
				break;
			case 3:
				migration = onCreateMigrationTo3(previousVersion);
				break;
			default:
				throw new IllegalArgumentException("no migration specified for the upgrade from " + previousVersion + " to " + version);
		}
		return migration;
	}

	private static Migration onCreateMigrationTo3(int previousVersion) {
		Migration migration;
		switch (previousVersion) {
			case 1:
				migration = onCreate1to3Migration();
				break;
			case 2:
				migration = onCreate2to3Migration();
				break;
			default:
				throw new IllegalArgumentException("no migration specified for the upgrade from " + previousVersion + " to 3");
		}
		return migration;
	}

	private static Migration onCreateMigrationTo2(int previousVersion) throws IllegalArgumentException {
		switch (previousVersion) {
			case 1:
				return onCreate1to2Migration();
			default:
				throw new IllegalArgumentException("no migration specified for the upgrade from " + previousVersion + " to 2");
		}
	}

	private static Migration onCreate1to2Migration() {
		return new From1To2();
	}

	private static Migration onCreate2to3Migration() {
		return new From2To3();
	}

	private static Migration onCreate1to3Migration() {
		MigrationComposite to3 = new MigrationComposite();
		// The child order matters, because the 2→3 copy step selects email_words and name_words,
		// which only exist after the 1→2 step has added them.
		to3.addChild(createMigration(1, 2));
		to3.addChild(createMigration(2, 3));
		return to3;
	}
}
