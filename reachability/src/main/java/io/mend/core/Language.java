package io.mend.core;

import io.mend.core.util.DoNotObfuscate;

@DoNotObfuscate("used by JSON dtos")
public enum Language {
    /**
     * Arguments in order: WO-this access, needs external type info, this keyword, super keyword,
     * engine id, max CLI progress phases, mobile config or null.
     */
    Dart(true, true, "this", "super", 128, 5, null),
    Scala(true, true, "this", "super", 126, 5, null),
    /**
     * Only Kotlin and Java carry a MobileConfig; every mobile-related getter returns null or -1
     * for the others.
     */
    Kotlin(true, false, "this", null, 121, 5,
            new MobileConfig("KotlinMobile", 123, "kotlin-", "kotlin-mobile-")),
    Ruby(true, true, "self", null, 105, 5, null),
    Go(true, true, "self", null, 118, 5, null),
    Php(true, true, "$this", "parent", 103, 5, null),
    Swift(true, true, "self", null, 119, 5, null),
    Lua(true, true, "self", null, 127, 5, null),
    Rust(true, true, "self", null, 125, 4, null),
    Cpp(true, true, "this", null, 112, 6, null),
    Python(false, true, null, "super", 104, 4, null),
    JavaScript(false, true, "this", "super", 108, 4, null),
    CSharp(true, true, "this", "base", 102, 4, null),
    Java(true, true, "this", "super", 101, 4,
            new MobileConfig("AndroidJava", 110, "java-", "android-java-"));

    private final boolean directlyContainedTypesOfClassAreAccessibleWOThisPrefix;
    private final boolean needsExternalTypeInfo;
    private final String thisKeywordOrNull;
    private final String superKeywordOrNull;
    private final int engineId;
    private final int maxCliProgressPhases;
    private final MobileConfig mobileConfigOrNull;

    public record MobileConfig(
            String name,
            int engineId,
            String vulnerabilityTypePrefix,
            String mobileVulnerabilityTypePrefix
    ) {
    }

    Language(boolean directlyContainedTypesOfClassAreAccessibleWOThisPrefix,
             boolean needsExternalTypeInfo, String thisKeywordOrNull,
             String superKeywordOrNull, int engineId,
             int maxCliProgressPhases, MobileConfig mobileConfigOrNull /* nullable */) {
        this.directlyContainedTypesOfClassAreAccessibleWOThisPrefix =
                directlyContainedTypesOfClassAreAccessibleWOThisPrefix;
        this.needsExternalTypeInfo = needsExternalTypeInfo;
        this.thisKeywordOrNull = thisKeywordOrNull;
        this.superKeywordOrNull = superKeywordOrNull;
        this.engineId = engineId;
        this.maxCliProgressPhases = maxCliProgressPhases;
        this.mobileConfigOrNull = mobileConfigOrNull;
    }

    public boolean directlyContainedTypesOfClassAreAccessibleWOThisPrefix() {
        return this.directlyContainedTypesOfClassAreAccessibleWOThisPrefix;
    }

    public boolean needsExternalTypeInfo() {
        return this.needsExternalTypeInfo;
    }

    public String getThisKeywordOrNull() {
        return this.thisKeywordOrNull;
    }

    public String getSuperKeywordOrNull() {
        return this.superKeywordOrNull;
    }

    public int getEngineId() {
        return this.engineId;
    }

    /**
     * Returns the mobile engine ID if the language is mobile, otherwise it returns the non-mobile engine ID.
     */
    public int getEffectiveEngineId(boolean isMobileLanguageConfigured) {
        // The mobile engine id is used only when both the flag is set and a mobile config exists;
        // otherwise the flag is ignored.
        return (isMobileLanguageConfigured && this.mobileConfigOrNull != null) ? this.mobileConfigOrNull.engineId() :
                this.engineId;
    }


    /**
     * Returns the mobile engine name if the language is mobile, otherwise it returns the non-mobile engine name.
     */
    public String getEffectiveEngineName(boolean isMobileLanguageConfigured) {
        // Falls back to the enum constant name, e.g. "Java"; with the flag set Java yields
        // "AndroidJava".
        return (isMobileLanguageConfigured && this.mobileConfigOrNull != null) ? this.mobileConfigOrNull.name() :
                this.name();
    }

    public int getMaxCliProgressPhases() {
        return this.maxCliProgressPhases;
    }

    public String getMobileNameOrNull() {
        return this.mobileConfigOrNull == null ? null : this.mobileConfigOrNull.name();
    }

    public int getMobileEngineIdOrMinusOne() {
        return this.mobileConfigOrNull == null ? -1 : this.mobileConfigOrNull.engineId();
    }

    public String getVulnerabilityTypePrefix() {
        return this.mobileConfigOrNull == null ? null : this.mobileConfigOrNull.vulnerabilityTypePrefix();
    }

    public String getMobileVulnerabilityTypePrefixOrNull() {
        return this.mobileConfigOrNull == null ? null : this.mobileConfigOrNull.mobileVulnerabilityTypePrefix();
    }

    /**
     * Returns the mobile vulnerability type prefix if the language is mobile and
     * the language context is mobile, otherwise it returns the non-mobile one.
     */
    public String getEffectiveVulnerabilityTypePrefix(boolean isMobileLanguageConfigured) {
        // Returns null for languages without a mobile config even when the flag is false, unlike
        // getEffectiveVulnerabilityTypeOrNull, which returns its input.
        if (null == this.mobileConfigOrNull) {
            return null;
        }
        return isMobileLanguageConfigured ? this.mobileConfigOrNull.mobileVulnerabilityTypePrefix() :
                this.mobileConfigOrNull.vulnerabilityTypePrefix();
    }

    /**
     * Transforms the vulnerability type to the mobile prefix if the language is mobile and
     * the language context is mobile, otherwise it returns the vulnerability type as is.
     */
    public String getEffectiveVulnerabilityTypeOrNull(String vulnerabilityTypeOrNull,
                                                      boolean isMobileLanguageConfigured) {
        // Input is returned unchanged when null, when the language has no mobile config, or when
        // mobile is not configured.
        if (null == vulnerabilityTypeOrNull || null == this.mobileConfigOrNull || !isMobileLanguageConfigured) {
            return vulnerabilityTypeOrNull;
        }
        String basePrefix = this.mobileConfigOrNull.vulnerabilityTypePrefix();
        // Only types starting with the base prefix are rewritten, e.g. for Java "java-x" becomes
        // "android-java-x"; others pass through.
        if (!vulnerabilityTypeOrNull.startsWith(basePrefix)) {
            return vulnerabilityTypeOrNull;
        }
        return this.mobileConfigOrNull.mobileVulnerabilityTypePrefix() +
                vulnerabilityTypeOrNull.substring(basePrefix.length());
    }

    /**
     * Returns true if fields declared in subclasses can be accessed in the superclass.
     */
    public boolean canAccessFieldsOfSubclassInSuperclass() {
        return this == Python || this == Php || this == Rust;
    }

    public boolean supportsMethodOverloading() {
        return this == CSharp || this == Java || this == Cpp || this == Scala || this == Ruby;
    }

    /**
     * Returns true if calls dispatched via an instance pass an implicit 'this' argument
     * that corresponds to an explicit 'this' parameter of the callee.
     */
    public boolean getCallsDispatchedViaInstanceHaveImplicitThisArgAndExplicitThisParam() {
        return this == Python;
    }

    /**
     * @return <code>true</code> if the memory analysis should be used for this language
     */
    public boolean wantMemoryAnalysis() {
        return this == Cpp;
    }

    /**
     * @return <code>true</code> if the language is not Python, Java, C# or JS.
     */
    public boolean isCppOrLater() {
        // Excludes exactly four languages, so every constant added later counts as "Cpp or later"
        // unless listed here.
        return this != Java && this != JavaScript && this != Python && this != CSharp;
    }

    /**
     * @return <code>true</code> if the language is Java, C#, JS, Python, C++ or Rust.
     */
    public boolean isRustOrEarlier() {
        // Switch without default makes adding a constant a compile error until it is classified
        // here.
        return switch (this /* no default */) {
            case Java, CSharp, JavaScript, Python, Cpp, Rust -> true;
            case Scala, Ruby, Go, Kotlin, Swift, Php, Dart, Lua -> false;
        };
    }

    public boolean getFixJumpabilityBug() {
        return isCppOrLater();
    }

    public boolean getUseFallbackForNondeterminedNamesInTraces() {
        return isCppOrLater();
    }

    public boolean isLanguageSpecificEntryFinderThreadSafe() {
        return this == Cpp;
    }

    public boolean needInputInfoForAssignmentLhsInProtocolAnalysis() {
        return isCppOrLater();
    }

    public boolean createEntryPointsForAllPublicMethods() {
        // Parses as Python || (this != Rust && isCppOrLater()): true for Python and every language
        // outside Java, C#, JS and Rust.
        return this == Python || this != Rust && isCppOrLater();
    }

    public boolean useNewStyleMethodInvocationNormalization() {
        // True for Scala, Ruby, Kotlin, Swift, Php, Dart and Lua.
        return !isRustOrEarlier() && this != Go;
    }

    public boolean isScalaOrLater() {
        // Same as isCppOrLater minus Rust and Cpp: Scala, Ruby, Go, Kotlin, Swift, Php, Dart, Lua.
        return isCppOrLater() && this != Rust && this != Cpp;
    }

    public boolean warnAboutLongIdentifierAssignmentSequences() {
        return this != Scala;
    }

    public boolean isExcludedFromReassignmentAwareParameterStateMapping() {
        // Exhaustive switch like isRustOrEarlier; the true set equals exactly the false set of
        // isPhpOrLater, so the two must be changed together.
        return switch (this /* no default */) {
            case Java, CSharp, JavaScript, Python, Cpp, Rust, Scala, Ruby, Go -> true;
            case Kotlin, Swift, Php, Dart, Lua -> false;
        };
    }

    public boolean isPhpOrLater() {
        return switch (this /* no default */) {
            case Java, CSharp, JavaScript, Python, Cpp, Rust, Scala, Ruby, Go -> false;
            case Kotlin, Swift, Php, Dart, Lua -> true;
        };
    }
}
