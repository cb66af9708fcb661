/*
 * Extracts the text between the first two double quotes of a raw field and turns escaped commas
 * back into plain commas.
 */
package reader.message;

public class CsvField {
    private String text;

    public CsvField(byte[] data) {
        try {
            // Bytes are decoded with the platform default charset. For input "a\,b",x the pieces
            // are empty, a\,b and ,x, so text becomes a,b. With no quote at all, index 1 throws
            // and text stays null.
            String[] split2 = new String(data).split("\"");
            text = split2[1];
            if (text.contains("\\,")) {
                text = text.replace("\\,", ",");
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    public String getText() {
        return text;
    }

}
