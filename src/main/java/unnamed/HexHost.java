/*
 * Callback an activity implements so hex views can have it refresh the checksum displays.
 */
package unnamed;

/**
 * Activity that hosts HexView tabs; told when an edit or fill changed the buffer checksums.
 */
public interface HexHost {
    public void onChecksumsChanged();
}
