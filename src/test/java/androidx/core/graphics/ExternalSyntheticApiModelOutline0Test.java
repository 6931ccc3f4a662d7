/*
 * A plain JUnit test, run without Robolectric, over three static helpers of
 * ColorKt$$ExternalSyntheticApiModelOutline0. It expects null to come back from the first two when
 * given null, a ClassCastException for a String or an Integer, and the third to return the
 * GnssMeasurementsEvent.Callback class object.
 */
package androidx.core.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.location.GnssMeasurementsEvent;

import org.junit.Test;

public class ExternalSyntheticApiModelOutline0Test {

    @Test
    public void castsPassNullThrowOnOtherTypesAndNameTheCallbackClass() {
        assertNull(ColorKt$$ExternalSyntheticApiModelOutline0.m(null));
        assertNull(ColorKt$$ExternalSyntheticApiModelOutline0.m_2(null));
        assertThrows(ClassCastException.class, () -> ColorKt$$ExternalSyntheticApiModelOutline0.m("listener"));
        assertThrows(ClassCastException.class, () -> ColorKt$$ExternalSyntheticApiModelOutline0.m_2(1));
        assertEquals(GnssMeasurementsEvent.Callback.class, ColorKt$$ExternalSyntheticApiModelOutline0.m$1());
    }
}
