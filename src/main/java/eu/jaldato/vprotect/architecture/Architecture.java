package eu.jaldato.vprotect.architecture;

import com.tngtech.archunit.core.domain.JavaClasses;

import java.lang.annotation.Annotation;

/**
 * Entry point for VProtect architectural rules.
 *
 * <p>Every type selection must declare at least one requirement, and
 * {@link TypeScope#check()} evaluates immediately within the selected module.
 */
public final class Architecture {
	/**
	 * Static entry point only; this constructor blocks instantiation.
	 */
	private Architecture() {
	}

	/**
	 * Selects a module by its Java root package.
	 */
	public static ModuleScope module(String rootPackage) {
		// The returned plan is immutable, so every fluent call returns a new plan and earlier
		// references stay unchanged. A root package that is null or not a dotted Java name fails
		// here. Rules run only when check() is called, and check() rejects an empty plan or any
		// selection with no requirement. Filters must come before the first requirement of their
		// selection, while allowEmptySelection may come at any point.
		return RulePlan.module(rootPackage);
	}

	/**
	 * Scope of a single module.
	 */
	public interface ModuleScope {
		/**
		 * Starts DDD-specific architectural rules for this module.
		 */
		DddScope ddd();
	}

	/**
	 * Collection of architecture-oriented DDD rules.
	 */
	public interface DddScope {
		/**
		 * Limits subsequent rules to an ArchUnit package pattern.
		 */
		PackageScope inPackage(String packagePattern);
	}

	/**
	 * Pattern-scoped package entry point for classification rules.
	 */
	public interface PackageScope {
		/**
		 * Replaces the package pattern used by subsequent selections.
		 */
		PackageScope inPackage(String packagePattern);

		/**
		 * Selects types annotated with {@code @AggregateRoot}.
		 */
		TypeScope aggregateRoots();

		/**
		 * Selects types annotated with {@code @Entity}.
		 */
		TypeScope entities();

		/**
		 * Selects types annotated with {@code @ValueObject}.
		 */
		TypeScope valueObjects();

		/**
		 * Selects types annotated with {@code @DomainEvent}.
		 */
		TypeScope domainEvents();

		/**
		 * Selects types annotated with {@code @DomainService}.
		 */
		TypeScope domainServices();

		/**
		 * Selects types annotated with {@code @Repository}.
		 */
		TypeScope repositories();

		/**
		 * Selects all types within the active pattern.
		 */
		TypeScope types();
	}

	/**
	 * Type scope that also exposes package narrowing. Filters such as
	 * {@link #thatAreRecords()} must precede the first requirement.
	 */
	public interface TypeScope extends PackageScope {
		/**
		 * Narrows the type selection to Java records.
		 */
		TypeScope thatAreRecords();

		/**
		 * Permits an intentionally empty selection.
		 */
		TypeScope allowEmptySelection();

		/**
		 * Adds an annotation requirement.
		 */
		TypeScope mustBeAnnotatedWith(Class<? extends Annotation> annotation);

		/**
		 * Adds the requirement that the type bears any VProtect DDD annotation.
		 */
		TypeScope mustHaveDddAnnotation();

		/**
		 * Requires exactly one member flagged with {@code @Identity}.
		 */
		TypeScope mustHaveExactlyOneIdentity();

		/**
		 * Requires all instance fields to be final.
		 */
		TypeScope mustHaveOnlyFinalInstanceFields();

		/**
		 * Requires the selected types to be final.
		 */
		TypeScope mustBeFinal();

		/**
		 * Requires the selected types to be records.
		 */
		TypeScope mustBeRecords();

		/**
		 * Imports the module's classes, excluding tests, and evaluates the rules.
		 */
		void check();

		/**
		 * Evaluates rules against caller-provided classes for precise tests. Classes
		 * outside the selected module are ignored.
		 */
		void check(JavaClasses classes);
	}
}
