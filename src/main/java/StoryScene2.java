/*
 * Keeps one saved game in RecordStore "Game001" as a single record of DataOutputStream fields.
 * begin copies the live map's and hero's position into GameView's saved fields. save then
 * serializes GameView flags, player stats, item names, equipped names and skill tables, in a fixed
 * order, into record 1. init fetches record 1, and read fills the same fields back in exactly that
 * order. write and read must therefore change together: only the item list carries a count, and
 * every array is sized by its current length on both sides. Store and stream failures are printed,
 * not passed to the caller.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/** The saved game in RecordStore "Game001": begin() takes the live map and saves, save() writes, init() reads it back. */
final class StoryScene2 {

    /** Written first; a record of another version is not read. */
    private static final int VERSION = 1;

    GameView view;

    StoryScene2(GameView view) {
        this.view = view;
    }

    /** Takes the map's position as saveState() does, without unloading anything, then saves. */
    void begin() {
        GameView v = view;
        v.levelId = v.level.mapId;
        v.levelVariant = v.level.stage;
        v.spawnX = v.level.posX;
        v.spawnY = v.level.posY;
        v.savedTheme = v.level.variant;
        v.savedZone = v.level.zone;
        v.savedFacingRight = v.level.facingRight;
        v.savedCameraOffset = v.level.cameraOffset;
        // savedPlayerDir takes the sprite's current frame number, not Hero.state.
        v.savedPlayerX = v.hero.sprite.getX();
        v.savedPlayerY = v.hero.sprite.getY();
        v.savedPlayerDir = v.hero.sprite.getFrame();
        save();
    }

    /** Writes the fields as they stand; record 1 is overwritten, so the store holds one game. */
    void save() {
        try {
            // The true argument creates the store when it is missing; init passes false, so it
            // fails on a game that was never saved.
            RecordStore store = RecordStore.openRecordStore("Game001", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            write(out);
            byte[] bs = stream.toByteArray();
            // The first save adds the record, which RMS numbers 1 in a new store; every later save
            // replaces record 1 in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(bs, 0, bs.length);
            } else {
                store.setRecord(1, bs, 0, bs.length);
            }
            stream.close();
            out.close();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads record 1 back into the game; GameView then builds the map from it. */
    void init() {
        try {
            RecordStore store = RecordStore.openRecordStore("Game001", false);
            // A missing store or record throws before any field is read, so the game keeps its
            // current values. A record cut short throws midway and leaves the fields read so far
            // already set.
            byte[] bs = store.getRecord(1);
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bs));
            read(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The order of calls here is the record layout, and each value must be read back at the same
     * width. For example, savedTheme goes out as one byte and comes back sign-extended, so only
     * -128..127 survive unchanged: 200 would return as -56.
     */
    private void write(DataOutputStream out) throws IOException {
        GameView v = view;
        out.writeInt(VERSION);
        out.writeInt(v.stage);
        out.writeInt(v.levelId);
        out.writeInt(v.levelVariant);
        out.writeInt(v.spawnX);
        out.writeInt(v.spawnY);
        out.writeByte(v.savedTheme);
        out.writeInt(v.savedZone);
        out.writeBoolean(v.savedFacingRight);
        out.writeInt(v.savedCameraOffset);
        out.writeInt(v.savedPlayerX);
        out.writeInt(v.savedPlayerY);
        out.writeInt(v.savedPlayerDir);
        out.writeBoolean(v.missionActive);
        out.writeBoolean(v.skipIntro);
        out.writeBoolean(v.bossFight);
        out.writeBoolean(v.reloading);
        out.writeBoolean(v.actionDone);
        out.writeBoolean(v.exiting2);
        out.writeInt(v.musicStep);
        out.writeInt(v.scrollY);
        // keysHeld has no length written, so changing its size shifts every later field of records
        // already saved.
        for (int i = 0; i < v.keysHeld.length; i++) {
            out.writeBoolean(v.keysHeld[i]);
        }

        // Eighteen stat arrays follow, each as its ints with no count, then money.
        PlayerStats p = v.mission.playerStats;
        writeInts(out, p.levels);
        writeInts(out, p.exp);
        writeInts(out, p.expNeeded);
        writeInts(out, p.hpCurrent);
        writeInts(out, p.hpBase);
        writeInts(out, p.mpCurrent);
        writeInts(out, p.mpBase);
        writeInts(out, p.spirit);
        writeInts(out, p.attackBase);
        writeInts(out, p.defenseBase);
        writeInts(out, p.accuracy);
        writeInts(out, p.critChance);
        writeInts(out, p.hpBonus);
        writeInts(out, p.mpBonus);
        writeInts(out, p.attackBonus);
        writeInts(out, p.defenseBonus);
        writeInts(out, p.accuracyBonus);
        writeInts(out, p.critBonus);
        out.writeInt(p.money);

        ItemUsePanel items = v.mission.itemUse;
        // Only the item list carries its count, since its size varies. Each element is saved as
        // the writeUTF text of its toString().
        out.writeInt(items.itemNames.size());
        for (int i = 0; i < items.itemNames.size(); i++) {
            out.writeUTF(items.itemNames.elementAt(i).toString());
        }

        // Equipped names are written one per slot with no count. A null slot makes writeUTF throw,
        // and save's catch then stores nothing.
        String[] equipped = v.mission.equipMenu.itemNames;
        for (int i = 0; i < equipped.length; i++) {
            out.writeUTF(equipped[i]);
        }

        UpgradePanel skills = v.mission.skills;
        writeInts(out, skills.levels);
        writeInts(out, skills.statValues);
        writeInts(out, skills.extraValues);
        writeInts(out, skills.upgradeCosts);
        writeInts(out, skills.unlockedCounts);
    }

    private void read(DataInputStream in) throws IOException {
        // Returning here leaves every GameView and panel field at the value it had before init.
        if (in.readInt() != VERSION) {
            return;
        }
        GameView v = view;
        v.stage = in.readInt();
        v.levelId = in.readInt();
        v.levelVariant = in.readInt();
        v.spawnX = in.readInt();
        v.spawnY = in.readInt();
        // readByte sign-extends, matching the single byte write used for savedTheme.
        v.savedTheme = in.readByte();
        v.savedZone = in.readInt();
        v.savedFacingRight = in.readBoolean();
        v.savedCameraOffset = in.readInt();
        v.savedPlayerX = in.readInt();
        v.savedPlayerY = in.readInt();
        v.savedPlayerDir = in.readInt();
        v.missionActive = in.readBoolean();
        v.skipIntro = in.readBoolean();
        v.bossFight = in.readBoolean();
        v.reloading = in.readBoolean();
        v.actionDone = in.readBoolean();
        v.exiting2 = in.readBoolean();
        v.musicStep = in.readInt();
        v.scrollY = in.readInt();
        for (int i = 0; i < v.keysHeld.length; i++) {
            v.keysHeld[i] = in.readBoolean();
        }

        PlayerStats p = v.mission.playerStats;
        readInts(in, p.levels);
        readInts(in, p.exp);
        readInts(in, p.expNeeded);
        readInts(in, p.hpCurrent);
        readInts(in, p.hpBase);
        readInts(in, p.mpCurrent);
        readInts(in, p.mpBase);
        readInts(in, p.spirit);
        readInts(in, p.attackBase);
        readInts(in, p.defenseBase);
        readInts(in, p.accuracy);
        readInts(in, p.critChance);
        readInts(in, p.hpBonus);
        readInts(in, p.mpBonus);
        readInts(in, p.attackBonus);
        readInts(in, p.defenseBonus);
        readInts(in, p.accuracyBonus);
        readInts(in, p.critBonus);
        p.money = in.readInt();

        ItemUsePanel items = v.mission.itemUse;
        // The old list is emptied first so loaded names replace the items held, and rebuildItems
        // runs only once every name is in.
        items.itemNames.removeAllElements();
        // Counts the stored number down to zero; a count of 0 or less adds nothing.
        for (int n = in.readInt(); n > 0; n--) {
            items.itemNames.addElement(in.readUTF());
        }
        items.rebuildItems();

        // Reads into the existing array, so its length, not the record, decides how many names are
        // taken.
        String[] equipped = v.mission.equipMenu.itemNames;
        for (int i = 0; i < equipped.length; i++) {
            equipped[i] = in.readUTF();
        }

        UpgradePanel skills = v.mission.skills;
        readInts(in, skills.levels);
        readInts(in, skills.statValues);
        readInts(in, skills.extraValues);
        readInts(in, skills.upgradeCosts);
        readInts(in, skills.unlockedCounts);
    }

    private static void writeInts(DataOutputStream out, int[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    /**
     * Fills the caller's array in place; its length sets how many ints are consumed.
     */
    private static void readInts(DataInputStream in, int[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
    }
}
