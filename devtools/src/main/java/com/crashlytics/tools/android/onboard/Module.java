/*
 * Describes a library dependency by group, artifact and version, along with a module class and an
 * aar flag, and renders it as a compile line for a build script. equals and hashCode use only
 * group, artifact and version, so the module class and the aar flag do not affect equality.
 * isSameArtifact also ignores the version, to match one library across versions.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.utils.GradleUtils;

public class Module {
    private final String _groupId;
    private final String _artifactId;
    private final String _version;
    private final ModuleClass _moduleClass;
    private final boolean _isAar;

    public Module(String groupId, String artifactId, String version, ModuleClass moduleClass) {
        // Modules built this way are not aar.
        this(groupId, artifactId, version, moduleClass, false);
    }

    public Module(String groupId, String artifactId, String version, ModuleClass moduleClass, boolean isAar) {
        _groupId = groupId;
        _artifactId = artifactId;
        _version = version;
        _moduleClass = moduleClass;
        _isAar = isAar;
    }

    public String getGroupId() {
        return _groupId;
    }

    public String getArtifactId() {
        return _artifactId;
    }

    public String getVersion() {
        return _version;
    }

    public ModuleClass getModuleClass() {
        return _moduleClass;
    }

    public String getGradleDependencyString(String lineSeparator) {
        if(_isAar) {
            // Example: group "g", artifact "a", version "1" and separator "\n" give
            // compile('g:a:1@aar') { on one line, an indented transitive = true; line, then a
            // closing brace.
            return "compile('" + _groupId + ":" + _artifactId + ":" + _version +"@aar') {" + lineSeparator +
                    GradleUtils.getTabs(1) + "transitive = true;" + lineSeparator +
                    "}";
        } else {
            // Example: compile 'g:a:1'.
            return "compile '" +_groupId+":"+_artifactId+":"+_version+"'";
        }
    }

    public boolean isSameArtifact(Module other) {
        return getArtifactId().equals(other.getArtifactId()) && getGroupId().equals(other.getGroupId());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof Module)) return false;

        Module module = (Module) o;

        // Fields are assumed non-null; a null group, artifact or version throws
        // NullPointerException here and in hashCode.
        if (!_artifactId.equals(module._artifactId)) return false;
        if (!_groupId.equals(module._groupId)) return false;
        return _version.equals(module._version);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, so equal modules share a hash.
        int result = _groupId.hashCode();
        result = 31 * result + _artifactId.hashCode();
        result = 31 * result + _version.hashCode();
        return result;
    }
}
