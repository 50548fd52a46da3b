/*
 * Implements the fluent architecture API as an immutable plan. module, ddd and inPackage fix the
 * root and the active pattern, each type selector appends a Selection, and filters and
 * requirements rewrite only the last Selection. Each configuring call except ddd returns a new
 * RulePlan, so a partly built chain can be reused without later calls changing it. check validates
 * the plan, evaluates each requirement of each selection as its own ArchUnit rule against the
 * module's classes, and throws one AssertionError holding all sorted failure details.
 */
package eu.jaldato.vprotect.architecture;

import com.tngtech.archunit.base.DescribedPredicate;
import com.tngtech.archunit.core.domain.JavaClass;
import com.tngtech.archunit.core.domain.JavaClasses;
import com.tngtech.archunit.core.importer.ClassFileImporter;
import com.tngtech.archunit.core.importer.ImportOption;
import com.tngtech.archunit.lang.ArchCondition;
import com.tngtech.archunit.lang.EvaluationResult;
import com.tngtech.archunit.lang.conditions.ArchConditions;
import com.tngtech.archunit.lang.syntax.ArchRuleDefinition;

import eu.jaldato.vprotect.architecture.ddd.annotation.AggregateRoot;
import eu.jaldato.vprotect.architecture.ddd.annotation.DomainEvent;
import eu.jaldato.vprotect.architecture.ddd.annotation.DomainService;
import eu.jaldato.vprotect.architecture.ddd.annotation.Entity;
import eu.jaldato.vprotect.architecture.ddd.annotation.Repository;
import eu.jaldato.vprotect.architecture.ddd.annotation.ValueObject;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

final class RulePlan implements Architecture.ModuleScope, Architecture.DddScope, Architecture.TypeScope {
	/**
	 * One selected group of types: the package-and-kind predicate, whether an empty match is
	 * tolerated, and the requirements checked against that group.
	 */
	private record Selection(
			DescribedPredicate<JavaClass> predicate,
			boolean allowEmpty,
			List<ArchCondition<JavaClass>> requirements) {
		/**
		 * Copying keeps the record immutable even when require passes in the ArrayList it has just
		 * built.
		 */
		private Selection {
			requirements = List.copyOf(requirements);
		}
	}

	private final String rootPackage;
	/**
	 * The pattern is baked into each Selection's predicate at select time, so changing it later
	 * never alters earlier selections.
	 */
	private final String packagePattern;
	private final List<Selection> selections;

	private RulePlan(String rootPackage, String packagePattern, List<Selection> selections) {
		this.rootPackage = rootPackage;
		this.packagePattern = packagePattern;
		this.selections = List.copyOf(selections);
	}

	static Architecture.ModuleScope module(String rootPackage) {
		Objects.requireNonNull(rootPackage, "rootPackage");
		// Accepts only dotted Java identifiers such as "eu.jaldato.vprotect"; wildcard patterns
		// like "eu.jaldato.." belong in inPackage.
		if (!rootPackage.matches("\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*"
				+ "(\\.\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*)*"))
			throw new IllegalArgumentException("Expected a Java root package: " + rootPackage);
		// The ".." pattern matches every package, so selections made straight after ddd cover the
		// whole module.
		return new RulePlan(rootPackage, "..", List.of());
	}

	@Override
	public Architecture.DddScope ddd() {
		return this;
	}

	@Override
	public Architecture.PackageScope inPackage(String pattern) {
		// Builds the predicate once so that an invalid pattern fails early
		JavaClass.Predicates.resideInAPackage(Objects.requireNonNull(pattern, "packagePattern"));
		return new RulePlan(rootPackage, pattern, selections);
	}

	@Override
	public Architecture.TypeScope aggregateRoots() {
		return annotatedTypes(AggregateRoot.class);
	}

	@Override
	public Architecture.TypeScope entities() {
		return annotatedTypes(Entity.class);
	}

	@Override
	public Architecture.TypeScope valueObjects() {
		return annotatedTypes(ValueObject.class);
	}

	@Override
	public Architecture.TypeScope domainEvents() {
		return annotatedTypes(DomainEvent.class);
	}

	@Override
	public Architecture.TypeScope domainServices() {
		return annotatedTypes(DomainService.class);
	}

	@Override
	public Architecture.TypeScope repositories() {
		return annotatedTypes(Repository.class);
	}

	@Override
	public Architecture.TypeScope types() {
		return select(DescribedPredicate.alwaysTrue());
	}

	private Architecture.TypeScope annotatedTypes(Class<? extends Annotation> annotation) {
		return select(DescribedPredicate.describe(
				"annotated with @" + annotation.getSimpleName(),
				type -> type.isAnnotatedWith(annotation)));
	}

	private RulePlan select(DescribedPredicate<JavaClass> predicate) {
		ArrayList<Selection> updated = new ArrayList<>(selections);
		// Each new selection starts with no requirements and with allowEmpty false, so validate
		// rejects it until a requirement is added, and by default a selection matching no type is
		// reported as a failure.
		updated.add(new Selection(JavaClass.Predicates.resideInAPackage(packagePattern).and(predicate),
				false, List.of()));
		return new RulePlan(rootPackage, packagePattern, updated);
	}

	/**
	 * Filters and requirements always apply to the most recent selection, and calling them before
	 * any selection throws.
	 */
	private Selection current() {
		if (selections.isEmpty())
			throw new IllegalStateException("Select types before configuring requirements");
		return selections.get(selections.size() - 1);
	}

	private RulePlan replaceCurrent(Selection selection) {
		ArrayList<Selection> updated = new ArrayList<>(selections);
		updated.set(updated.size() - 1, selection);
		return new RulePlan(rootPackage, packagePattern, updated);
	}

	@Override
	public Architecture.TypeScope thatAreRecords() {
		Selection current = current();
		// For example, types().mustBeFinal().thatAreRecords() throws here, while
		// types().thatAreRecords().mustBeFinal() is accepted.
		if (!current.requirements().isEmpty())
			throw new IllegalStateException("Filters must precede the first requirement");
		return replaceCurrent(new Selection(current.predicate().and(JavaClass.Predicates.RECORDS),
				current.allowEmpty(), current.requirements()));
	}

	@Override
	public Architecture.TypeScope allowEmptySelection() {
		Selection current = current();
		// Unlike thatAreRecords, this call may come before or after requirements; it only sets the
		// flag later passed to allowEmptyShould.
		return replaceCurrent(new Selection(current.predicate(), true, current.requirements()));
	}

	private RulePlan require(ArchCondition<JavaClass> requirement) {
		Selection current = current();
		ArrayList<ArchCondition<JavaClass>> requirements = new ArrayList<>(current.requirements());
		requirements.add(requirement);
		return replaceCurrent(new Selection(current.predicate(), current.allowEmpty(), requirements));
	}

	@Override
	public Architecture.TypeScope mustBeAnnotatedWith(Class<? extends Annotation> annotation) {
		return require(ArchConditions.beAnnotatedWith(Objects.requireNonNull(annotation, "annotationType")));
	}

	@Override
	public Architecture.TypeScope mustHaveDddAnnotation() {
		// The six annotation checks are or-ed into one condition, so a type passes if it carries
		// any one of them, and this adds a single requirement rather than six.
		return require(ArchConditions.<JavaClass>beAnnotatedWith(AggregateRoot.class)
				.or(ArchConditions.beAnnotatedWith(Entity.class))
				.or(ArchConditions.beAnnotatedWith(ValueObject.class))
				.or(ArchConditions.beAnnotatedWith(DomainEvent.class))
				.or(ArchConditions.beAnnotatedWith(DomainService.class))
				.or(ArchConditions.beAnnotatedWith(Repository.class)));
	}

	@Override
	public Architecture.TypeScope mustHaveExactlyOneIdentity() {
		return require(DddConditions.haveExactlyOneIdentity());
	}

	@Override
	public Architecture.TypeScope mustHaveOnlyFinalInstanceFields() {
		return require(DddConditions.haveOnlyFinalInstanceFields());
	}

	@Override
	public Architecture.TypeScope mustBeFinal() {
		return require(ArchConditions.beFinal());
	}

	@Override
	public Architecture.TypeScope mustBeRecords() {
		return require(ArchConditions.beRecords());
	}

	private void validate() {
		// For example, aggregateRoots().entities().mustBeFinal() fails here, because the
		// aggregateRoots selection has no requirement of its own.
		if (selections.isEmpty() || selections.stream().anyMatch(selection -> selection.requirements().isEmpty()))
			throw new IllegalStateException("Every type selection must have at least one requirement");
	}

	@Override
	public void check() {
		// Validating before the import makes a misconfigured plan fail without scanning any class
		// files.
		validate();
		// Imports the production classes of rootPackage and its subpackages, then delegates to the
		// overload so that both entry points share one evaluation path.
		JavaClasses classes = new ClassFileImporter()
				.withImportOption(ImportOption.Predefined.DO_NOT_INCLUDE_TESTS)
				.importPackages(rootPackage);
		check(classes);
	}

	@Override
	public void check(JavaClasses importedClasses) {
		// Validation is repeated here because callers may pass their own classes and never go
		// through check().
		validate();
		// Keeps rootPackage and its subpackages; the "." suffix stops root "eu.jaldato" from
		// matching "eu.storwarex".
		JavaClasses moduleClasses = Objects.requireNonNull(importedClasses, "importedClasses")
				.that(DescribedPredicate.describe("within module " + rootPackage,
						type -> type.getPackageName().equals(rootPackage)
								|| type.getPackageName().startsWith(rootPackage + ".")));

		ArrayList<String> details = new ArrayList<>();
		// Each requirement becomes a separate rule, so a type that breaks two requirements of one
		// selection contributes failure details from both.
		for (Selection selection : selections)
			for (ArchCondition<JavaClass> requirement : selection.requirements()) {
				EvaluationResult result = ArchRuleDefinition.classes()
						.that(selection.predicate())
						.should(requirement)
						.allowEmptyShould(selection.allowEmpty())
						.evaluate(moduleClasses);
				details.addAll(result.getFailureReport().getDetails());
			}

		// Sorting makes the message order independent of selection order and class iteration, and
		// nothing is thrown when every rule passes.
		if (!details.isEmpty())
			throw new AssertionError("Architecture violations in " + rootPackage + ":\n"
					+ String.join("\n", details.stream().sorted().toList()));
	}
}
