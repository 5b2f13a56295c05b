/*
 * Parses an item packet from raw bytes: a data-type byte, a 1 to 9 character name ended by '!' or
 * '_', a position in uncompressed or compressed form, then a trailing comment. The separator sets
 * isExclamation, and toString prefers the raw bytes, which the constructor always stores.
 */
package unnamed;

import java.io.Serializable;

public class ItemPacket extends AprsPacket implements Serializable {
    public boolean isExclamation = true;

    public ItemPacket(byte[] info) throws Exception {
        this.rawBytes = info;
        if (info.length < 1) {
            throw new Exception("Invalid ITEM packet, too short.");
        }
        this.setDataType((char) info[0]);
        String t = new String(info);
        // i is the index of the name's last byte, e.g. ")ABC!..." has '!' at 4, so i is 3, the
        // name is bytes 1 to 3 and the position starts at i + 2 = 5.
        int i = t.indexOf("!") - 1;
        if (i >= 1 && i <= 9) {
            this.isExclamation = true;
        } else {
            i = t.indexOf("_") - 1;
            if (i < 1 || i > 9) {
                throw new Exception("Invalid ITEM packet, missing \'!\' or \'_\'.");
            }

            this.isExclamation = false;
        }

        // Ensures at least one byte exists at i + 2 before the digit test reads it.
        if (info.length <= i + 2) {
            throw new Exception("Invalid ITEM packet, too short.");
        }

        this.name = new String(info, 1, i).trim();
        // a digit after the separator means an uncompressed position
        if (info[i + 2] >= 48 && info[i + 2] <= 57) {
            this.position = PositionParser.parseUncompressed(info, i + 2);
            // Moves i to the first comment byte: the position starts at i + 2 and is taken to span
            // 19 bytes here and 12 in the compressed case.
            i += 21;
        } else {
            this.position = PositionParser.parseCompressed(info, i + 2);
            i += 14;
        }

        // i equal to the length is accepted and gives an empty comment.
        if (i > info.length) {
            throw new Exception("Invalid ITEM packet, too short.");
        }

        this.comment = new String(info, i, info.length - i, "UTF-8").trim();
    }

    @Override
    public String toString() {
        // Rebuilds the packet text from its fields only when no raw bytes are held.
        return this.rawBytes != null ? new String(this.rawBytes) : ")" + this.name + (this.isExclamation ? "!" : "_") + this.position.toString() + this.comment;
    }
}
