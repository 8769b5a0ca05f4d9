// Stand-in for the host (AE2 API), written for this project: only the members the add-on calls.
package appeng.api.config;

public enum FuzzyMode {
    IGNORE_ALL
}
