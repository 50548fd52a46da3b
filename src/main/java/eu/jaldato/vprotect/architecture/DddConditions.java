/*
 * Builds two custom ArchUnit conditions that RulePlan attaches as requirements. Each check records
 * one violation event per problem found in a class rather than stopping at the first one, so a
 * single evaluation reports every invalid member and every mutable field.
 */
package eu.jaldato.vprotect.architecture;

import com.tngtech.archunit.core.domain.JavaClass;
import com.tngtech.archunit.core.domain.JavaField;
import com.tngtech.archunit.core.domain.JavaModifier;
import com.tngtech.archunit.lang.ArchCondition;
import com.tngtech.archunit.lang.ConditionEvents;
import com.tngtech.archunit.lang.SimpleConditionEvent;

final class DddConditions {
	private DddConditions() {
	}

	static ArchCondition<JavaClass> haveExactlyOneIdentity() {
		return new ArchCondition<>("have exactly one identity") {
			@Override
			public void check(JavaClass type, ConditionEvents events) {
				IdentityMembers.Result result = IdentityMembers.findIn(type);

				for (String invalidMember : result.invalidMembers())
					events.add(SimpleConditionEvent.violated(type,
							type.getName() + ": invalid @Identity member: " + invalidMember));

				// Any count other than one fails, covering both zero and duplicates; for example,
				// properties a and b yield "found 2: a, b".
				if (result.properties().size() != 1)
					events.add(SimpleConditionEvent.violated(type,
							type.getName() + ": expected exactly one identity, found "
									+ result.properties().size() + ": " + String.join(", ", result.properties())));
			}
		};
	}

	static ArchCondition<JavaClass> haveOnlyFinalInstanceFields() {
		return new ArchCondition<>("have only final instance fields") {
			@Override
			public void check(JavaClass type, ConditionEvents events) {
				// Static fields are skipped whatever their modifiers, and each non-final instance
				// field returned by getAllFields, including inherited ones, adds its own
				// violation.
				for (JavaField field : type.getAllFields())
					if (!field.getModifiers().contains(JavaModifier.STATIC)
							&& !field.getModifiers().contains(JavaModifier.FINAL))
						events.add(SimpleConditionEvent.violated(type,
								type.getName() + ": expected final instance field, found mutable field: "
										+ field.getFullName()));
			}
		};
	}
}
