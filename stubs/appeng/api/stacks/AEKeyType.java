// Stand-in for the host (AE2 API), written for this project: only the members the add-on calls.
package appeng.api.stacks;

public final class AEKeyType {
    private static final AEKeyType ITEMS = new AEKeyType("items", 8);

    private final String name;
    private final int amountPerByte;

    private AEKeyType(String name, int amountPerByte) {
        this.name = name;
        this.amountPerByte = amountPerByte;
    }

    public static AEKeyType items() {
        return ITEMS;
    }

    public int getAmountPerByte() {
        return amountPerByte;
    }

    @Override
    public String toString() {
        return name;
    }
}
