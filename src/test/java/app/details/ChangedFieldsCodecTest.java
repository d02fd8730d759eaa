/*
 * Checks ChangedFieldsCodec in two ways: a map of changed fields survives serialize followed by
 * parse with every state and value kept, and applying a map gives PersonalData and a column list
 * that depend on each value's state. In the first test, each value type and four of the states go
 * through the text form. In the second test, SET and CURRENT_DATE values reach the data, a NOT_SET
 * field is listed as a column while its data stays null, and a VARIES field is neither applied nor
 * listed.
 */
package app.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import app.details.ChangedFieldsCodec.BooleanPersonalDataValue;
import app.details.ChangedFieldsCodec.DoublePersonalDataValue;
import app.details.ChangedFieldsCodec.GroupPersonalDataValue;
import app.details.ChangedFieldsCodec.IntPersonalDataValue;
import app.details.ChangedFieldsCodec.LongPersonalDataValue;
import app.details.ChangedFieldsCodec.PersonalDataField;
import app.details.ChangedFieldsCodec.PersonalDataValue;
import app.details.ChangedFieldsCodec.StringListPersonalDataValue;
import app.details.ChangedFieldsCodec.StringPersonalDataValue;
import app.details.ChangedFieldsCodec.ValueState;
import app.model.ItemColumn;
import app.model.OwnershipStatus;
import app.model.PersonalData;

/** ChangedFieldsCodec: the text form of changed personal-data fields and what applying them gives. */
@RunWith(RobolectricTestRunner.class)
public class ChangedFieldsCodecTest {
    /**
     * The codec's INSTANCE is shared by both tests, and neither test gives it state of its own.
     */
    private static final ChangedFieldsCodec CODEC = ChangedFieldsCodec.INSTANCE;

    @Test
    public void everyKindOfValueSurvivesEncodeAndDecode() {
        HashMap<PersonalDataField, PersonalDataValue> changed = new HashMap<>();
        // Takes the last OwnershipStatus constant, whichever it is, so the later check compares
        // the decoded value with the encoded one rather than with a named constant.
        changed.put(PersonalDataField.GROUP, new GroupPersonalDataValue(OwnershipStatus.values()[OwnershipStatus.values().length - 1]));
        changed.put(PersonalDataField.RATING, new IntPersonalDataValue(ValueState.SET, 7));
        // The embedded double quotes make the text form carry characters that need escaping, and
        // the exact string is checked after parsing.
        changed.put(PersonalDataField.NOTES, new StringPersonalDataValue(ValueState.SET, "signed \"copy\""));
        changed.put(PersonalDataField.PURCHASE_DATE, new LongPersonalDataValue(ValueState.SET, 1700000000000L));
        changed.put(PersonalDataField.PURCHASE_PRICE, new DoublePersonalDataValue(ValueState.SET, 12.5));
        changed.put(PersonalDataField.INVISIBLE_TO_FRIENDS, new BooleanPersonalDataValue(ValueState.SET, true));
        changed.put(PersonalDataField.CATEGORIES, new StringListPersonalDataValue(ValueState.SET, new ArrayList<>(Arrays.asList("Kids", "Noir"))));
        // A VARIES value with a null payload must still come back with its state, and with a null
        // value as asserted at the end.
        changed.put(PersonalDataField.LOCATION, new StringPersonalDataValue(ValueState.VARIES, null));
        // NEXT_NUMBER carries no value, so only its state is compared for this field.
        changed.put(PersonalDataField.COLLECTION_NUMBER, new IntPersonalDataValue(ValueState.NEXT_NUMBER, null));

        // The full round trip: parse must rebuild one value object per serialized field.
        HashMap<PersonalDataField, PersonalDataValue> back = CODEC.parse(CODEC.serialize(changed));

        // Equal key sets mean no field is dropped or added by the text form.
        assertEquals(changed.keySet(), back.keySet());
        for (PersonalDataField f : changed.keySet())
            assertEquals(f.name(), changed.get(f).getState(), back.get(f).getState());
        assertEquals(((GroupPersonalDataValue) changed.get(PersonalDataField.GROUP)).getValue(), ((GroupPersonalDataValue) back.get(PersonalDataField.GROUP)).getValue());
        assertEquals(Integer.valueOf(7), ((IntPersonalDataValue) back.get(PersonalDataField.RATING)).getValue());
        assertEquals("signed \"copy\"", ((StringPersonalDataValue) back.get(PersonalDataField.NOTES)).getValue());
        assertEquals(Long.valueOf(1700000000000L), ((LongPersonalDataValue) back.get(PersonalDataField.PURCHASE_DATE)).getValue());
        // A delta of 0.0 demands an exact match; 12.5 is exact in binary floating point, so no
        // rounding is involved.
        assertEquals(12.5, ((DoublePersonalDataValue) back.get(PersonalDataField.PURCHASE_PRICE)).getValue(), 0.0);
        assertTrue(((BooleanPersonalDataValue) back.get(PersonalDataField.INVISIBLE_TO_FRIENDS)).getValue());
        assertEquals(Arrays.asList("Kids", "Noir"), ((StringListPersonalDataValue) back.get(PersonalDataField.CATEGORIES)).getValue());
        assertNull(((StringPersonalDataValue) back.get(PersonalDataField.LOCATION)).getValue());
    }

    @Test
    public void onlySetValuesReachThePersonalDataAndVariedFieldsAreNotChanged() {
        HashMap<PersonalDataField, PersonalDataValue> changed = new HashMap<>();
        changed.put(PersonalDataField.RATING, new IntPersonalDataValue(ValueState.SET, 4));
        changed.put(PersonalDataField.NOTES, new StringPersonalDataValue(ValueState.VARIES, "one of them"));
        changed.put(PersonalDataField.LOCATION, new StringPersonalDataValue(ValueState.NOT_SET, "shelf"));
        changed.put(PersonalDataField.VALUE_DATE, new LongPersonalDataValue(ValueState.CURRENT_DATE, null));

        // Captured before toPersonalData, so the CURRENT_DATE value, read from the clock during
        // the call, must be at least this.
        long before = System.currentTimeMillis();
        PersonalData data = CODEC.toPersonalData(changed);
        ArrayList<ItemColumn> columns = CODEC.toColumns(changed);

        assertEquals(4, data.getRating());
        // NOTES was VARIES, so its value "one of them" is not applied even though one was given.
        assertNull(data.getNotes());
        // LOCATION was NOT_SET with "shelf", and the data still has null; the column check below
        // shows the field is still reported as changed, meaning it is cleared.
        assertNull(data.getLocation());
        assertTrue(data.getValuePerDate() >= before);
        assertTrue(columns.contains(ItemColumn.PERSONAL_RATING));
        assertTrue(columns.contains(ItemColumn.LOCATION));
        assertTrue(columns.contains(ItemColumn.VALUE_DATE));
        // The VARIES field's column is left out, so the update leaves that field alone.
        assertFalse(columns.contains(ItemColumn.NOTES));
    }
}
