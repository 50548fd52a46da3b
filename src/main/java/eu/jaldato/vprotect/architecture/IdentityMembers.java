package eu.jaldato.vprotect.architecture;

import com.tngtech.archunit.core.domain.JavaClass;
import com.tngtech.archunit.core.domain.JavaField;
import com.tngtech.archunit.core.domain.JavaMember;
import com.tngtech.archunit.core.domain.JavaMethod;
import com.tngtech.archunit.core.domain.JavaModifier;

import eu.jaldato.vprotect.architecture.ddd.annotation.Identity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Finds the members of a type, inherited ones included, that are flagged with {@link Identity}.
 */
final class IdentityMembers {
	private IdentityMembers() {
	}

	/**
	 * @param properties     names of the valid identity properties, each name once
	 * @param invalidMembers flagged members that cannot carry an identity, with the reason
	 */
	record Result(List<String> properties, List<String> invalidMembers) {
		Result {
			properties = List.copyOf(properties);
			invalidMembers = List.copyOf(invalidMembers);
		}
	}

	static Result findIn(JavaClass type) {
		// A property counts once by name: @Identity on a record component lands on both the field
		// and the accessor, which share the component's name. Sorted for a stable report.
		Set<String> properties = new TreeSet<>();
		List<String> invalidMembers = new ArrayList<>();
		for (JavaField field : type.getAllFields())
			if (field.isAnnotatedWith(Identity.class)) {
				if (isStatic(field))
					invalidMembers.add(field.getFullName() + " is static");
				else
					properties.add(field.getName());
			}
		for (JavaMethod method : type.getAllMethods())
			if (method.isAnnotatedWith(Identity.class)) {
				List<String> reasons = new ArrayList<>();
				if (isStatic(method))
					reasons.add("is static");
				if (!method.getRawParameterTypes().isEmpty())
					reasons.add("takes parameters");
				if (method.getRawReturnType().isEquivalentTo(void.class))
					reasons.add("returns void");
				if (reasons.isEmpty())
					properties.add(method.getName());
				else
					invalidMembers.add(method.getFullName() + " " + String.join(", ", reasons));
			}
		return new Result(new ArrayList<>(properties), invalidMembers);
	}

	private static boolean isStatic(JavaMember member) {
		return member.getModifiers().contains(JavaModifier.STATIC);
	}
}
