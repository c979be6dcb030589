/*
 * Writes a distinct value into every field named in FIELDS through reflection, calls the private
 * saveProgress, overwrites every field with another value, then calls loadProgress. Each field
 * must come back equal to its saved value, so any field the save record skips or misorders fails
 * under its own name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/** Rule: saveProgress then loadProgress gives back every field of the save record. */
public class SaveRecordTest {

    /** The fields of the save record, in its order. */
    static final String[] FIELDS = { "totalScore", "extrasUnvisited", "nextStage", "unlockedStages", "unlockedWeapons",
            "bonusUnlocked", "clearedStages", "extraUnlocked", "allStagesCleared", "totalShots", "statBonusCount",
            "statItemCount", "multiplierGain", "maxGaugeFill", "maxCombo", "maxMultiplier", "experience", "bonusRound",
            "bestBonusScore", "bestTime", "bonusFlags", "hintShown" };

    @Test
    public void saveThenLoadGivesBackEveryField() throws Exception {
        GamePhone.start(); // the record store is the emulator's
        assertTrue(GamePhone.waitFor(() -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 0, 30000));
        Object[] saved = new Object[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            Field field = GameCanvas.class.getField(FIELDS[i]);
            // Booleans are flipped, bytes get 10 + i, and the rest get 70000 * i + 1, e.g. i = 3
            // gives 210001, which does not fit in 16 bits, so a field stored in two bytes would
            // not round-trip.
            saved[i] = field.getType() == boolean.class ? (Object) !field.getBoolean(null)
                    : field.getType() == byte.class ? (Object) (byte) (10 + i) : (Object) (70000 * i + 1);
            field.set(null, saved[i]);
        }
        call("saveProgress");
        for (int i = 0; i < FIELDS.length; i++) {
            Field field = GameCanvas.class.getField(FIELDS[i]);
            // Booleans flip back and numbers become -1, so a field that loadProgress does not set
            // keeps a value that differs from the saved one.
            field.set(null, field.getType() == boolean.class ? (Object) !(Boolean) saved[i]
                    : field.getType() == byte.class ? (Object) (byte) -1 : (Object) (-1));
        }
        call("loadProgress");
        for (int i = 0; i < FIELDS.length; i++) {
            assertEquals(FIELDS[i], saved[i], GameCanvas.class.getField(FIELDS[i]).get(null));
        }
    }

    private static void call(String name) throws Exception {
        // getDeclaredMethod plus setAccessible reaches the private static method; invoke takes
        // null because there is no instance.
        Method method = GameCanvas.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(null);
    }
}
