/*
 * Exercises the fluent DDD rule builder reached through Architecture.module(...).ddd(). A plan
 * narrows to a package pattern, picks a stereotype (aggregate roots, entities or value objects),
 * chains rules, and check() evaluates them. One test applies the rules to the real export domain.
 * Another feeds three annotated nested fixtures through an explicit class import and expects a
 * single AssertionError naming every violation. The last shows that incomplete or misordered plans
 * throw IllegalStateException and that a module pattern ending in '..' throws
 * IllegalArgumentException.
 */
package eu.jaldato.vprotect.architecture;

import com.tngtech.archunit.core.importer.ClassFileImporter;
import eu.jaldato.vprotect.architecture.ddd.annotation.Entity;
import eu.jaldato.vprotect.architecture.ddd.annotation.Identity;
import eu.jaldato.vprotect.architecture.ddd.annotation.ValueObject;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ArchitectureTest {
	/**
	 * Fixture that breaks each identity rule the test expects: two instance identity fields, a
	 * static identity field, a void identity method, an identity method with a parameter, and a
	 * non-final field.
	 */
	@Entity
	static final class TwoIdentities {
		@Identity
		private final String id = "a";
		@Identity
		private String tenant;
		@Identity
		static String counter;

		@Identity
		void touch() {
		}

		@Identity
		String key(String prefix) {
			return prefix + id;
		}
	}

	@Entity
	record Named(@Identity String id) {
	}

	/**
	 * A value object declared as a class rather than a record, so mustBeRecords reports it by
	 * name.
	 */
	@ValueObject
	static final class NotARecord {
	}

	@Test
	void exportDomainFollowsTheDddRules() {
		Architecture.module("eu.jaldato.vprotect").ddd().inPackage("..export.domain..")
				.aggregateRoots().mustBeFinal().mustHaveExactlyOneIdentity().mustHaveOnlyFinalInstanceFields()
				.entities().thatAreRecords().mustHaveExactlyOneIdentity()
				.valueObjects().mustBeRecords()
				.check();
	}

	@Test
	void reportsEveryViolation() {
		// check is given classes imported from just the three fixtures, and all violations must be
		// gathered into one AssertionError rather than stopping at the first.
		AssertionError error = assertThrows(AssertionError.class, () -> Architecture.module("eu.jaldato.vprotect")
				.ddd().inPackage("..architecture..")
				.entities().mustHaveExactlyOneIdentity().mustHaveOnlyFinalInstanceFields()
				.valueObjects().mustBeRecords()
				.check(new ClassFileImporter().importClasses(TwoIdentities.class, Named.class, NotARecord.class)));
		// Each expected line starts with the offending type's binary name. The count of 2 lists
		// only the instance fields id and tenant, while the static field and both methods are
		// reported separately as invalid members.
		String type = TwoIdentities.class.getName();
		for (String expected : List.of(
				type + ": expected exactly one identity, found 2: id, tenant",
				type + ": invalid @Identity member: " + type + ".counter is static",
				type + ": invalid @Identity member: " + type + ".touch() returns void",
				type + ": invalid @Identity member: " + type + ".key(java.lang.String) takes parameters",
				type + ": expected final instance field, found mutable field: " + type + ".tenant",
				NotARecord.class.getName()))
			assertTrue(error.getMessage().contains(expected), () -> expected + " missing in " + error.getMessage());
		// The record's component field and accessor carry @Identity once each but form one identity.
		assertFalse(error.getMessage().contains(Named.class.getName()));
	}

	@Test
	void rejectsIncompletePlans() {
		Architecture.DddScope ddd = Architecture.module("eu.jaldato.vprotect").ddd();
		// A stereotype with no rule chained to it is rejected when check runs.
		assertThrows(IllegalStateException.class, () -> ddd.inPackage("..").types().check());
		assertThrows(IllegalStateException.class,
				() -> ddd.inPackage("..").entities().mustBeFinal().valueObjects().check());
		// A filter such as thatAreRecords after a rule is rejected at once, without calling check.
		assertThrows(IllegalStateException.class,
				() -> ddd.inPackage("..").entities().mustBeFinal().thatAreRecords());
		assertThrows(IllegalArgumentException.class, () -> Architecture.module("eu.jaldato.."));
	}
}
