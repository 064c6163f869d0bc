/*
 * Tests that MeglinkParameter survives a Parcel and is found without regard to case, how Meglink
 * reads a link's query and path, and that an Intent holding a Meglink reports no file descriptors.
 * The tests run under the platform's plain Application instead of the app's own.
 */
package com.sollezo.meglinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Parcel;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MeglinkParameterTest {

    @Test
    public void parametersSurviveAParcelAndAreFoundIgnoringCase() {
        ArrayList<MeglinkParameter> parameters = new ArrayList<>();
        parameters.add(new MeglinkParameter("origin", "booth-1"));
        // This name differs from the first only in case; an ORIGIN lookup gives booth-1, the first
        // in list order.
        parameters.add(new MeglinkParameter("Origin", "booth-2"));

        Parcel parcel = Parcel.obtain();
        parcel.writeTypedList(parameters);
        // Rewinds the parcel so that reading starts where the list was written.
        parcel.setDataPosition(0);
        ArrayList<MeglinkParameter> read = parcel.createTypedArrayList(MeglinkParameter.CREATOR);
        parcel.recycle();

        assertEquals("booth-1", MeglinkParameterUtils.getParameter(read, "ORIGIN"));
        assertNull(MeglinkParameterUtils.getParameter(read, "destination"));
        // A null list gives false.
        assertFalse(MeglinkParameterUtils.hasParameter(null, "origin"));
    }

    @Test
    public void aParameterWithoutValueKeepsTheParametersAfterIt() {
        // flag has no "=" and no value, yet open_floor after it must still be read.
        Meglink meglink = new Meglink("meglink://maps?flag&open_floor=expo-loc-gf");

        assertEquals("expo-loc-gf", meglink.getMeglinkParameterValue(MeglinkUtils.MeglinkParams.open_floor.name()));
    }

    @Test
    public void aLinkWithoutSchemeSetLaterReplacesThePath() {
        Meglink meglink = new Meglink("meglink://sessions/collection");
        // A link without a scheme replaces the whole path, so its first piece becomes "news".
        meglink.setLinkWithParameters("news/collection");

        assertEquals("news/collection", meglink.getPath());
        assertEquals("news", meglink.getPathPieces()[0]);
    }

    @Test
    public void anIntentCarryingAMeglinkHasNoFileDescriptors() {
        // Several meglinks, so that a flag taken from anything random would show.
        for (int i = 0; i < 16; i++) {
            Intent intent = new Intent().putExtra("meglink", new Meglink("meglink://documents/expo-doc-venue"));
            assertFalse(intent.hasFileDescriptors());
        }
    }
}
