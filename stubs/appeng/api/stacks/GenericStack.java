// Stand-in for the host (AE2 API), written for this project: only the members the add-on calls.
package appeng.api.stacks;

public record GenericStack(AEKey what, long amount) {
}
