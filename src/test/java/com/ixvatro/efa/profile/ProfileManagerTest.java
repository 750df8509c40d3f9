/*
 * Checks that ProfileManager keeps favourite stops, favourite trips, recent stops and recent trips
 * across a second init, which stands for an app restart. Recent stops stay unique by id with the
 * latest use first, recent trips come newest first, and updateFavoriteOdvs replaces the stored
 * list.
 */
package com.ixvatro.efa.profile;

import static org.junit.Assert.assertEquals;

import com.ixvatro.efa.basic.Odv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest
{
    @Test
    public void keepsFavouritesAndRecentsAcrossARestartAndReplacesByStopId()
    {
        ProfileManager.init(RuntimeEnvironment.getApplication());
        ProfileManager profile = ProfileManager.getInstance();
        Odv hbf = new Odv(Odv.TYPE_ODV_STOP, "4711", "Hauptbahnhof");
        Odv rathaus = new Odv(Odv.TYPE_ODV_STOP, "2000012", "Rathaus");
        profile.updateFavoriteOdvs(Arrays.asList(new FavoriteOdv(Odv.TYPE_ODV_STOP, "4711", "Hauptbahnhof")));
        profile.updateFavoriteTrips(Arrays.asList(new FavoriteConnection(hbf, rathaus)));
        profile.updateLastOdv(hbf);
        profile.updateLastOdv(rathaus);
        // A new Odv with hbf's id, not the same object, so the single entry below shows stops are
        // matched by id.
        profile.updateLastOdv(new Odv(Odv.TYPE_ODV_STOP, "4711", "Hauptbahnhof"));
        profile.updateLastTrip(hbf, rathaus);
        profile.updateLastTrip(rathaus, hbf);

        // The second init must read back what the first instance stored.
        ProfileManager.init(RuntimeEnvironment.getApplication());
        profile = ProfileManager.getInstance();
        assertEquals("4711", profile.getFavoriteOdvs().get(0).getID());
        assertEquals("Rathaus", profile.getFavoriteTrips().get(0).getDestination().getNameWithoutPlatform());
        // the stop used again stands once, first
        ArrayList<Odv> lastOdvs = profile.getLastOdvs();
        assertEquals(2, lastOdvs.size());
        assertEquals("4711", lastOdvs.get(0).getID());
        assertEquals("2000012", lastOdvs.get(1).getID());
        // The trip saved last, from Rathaus, comes first.
        assertEquals("2000012", profile.getLastTrips().get(0).getOrigin().getID());
        assertEquals("4711", profile.getLastTrips().get(1).getOrigin().getID());

        FavoriteOdv favourite = profile.getFavoriteOdvs().get(0);
        favourite.setID("2004711");
        // Changing the id of the only favourite and updating leaves one entry, with the new id and
        // the stop type kept.
        profile.updateFavoriteOdvs(Arrays.asList(favourite));
        assertEquals(1, profile.getFavoriteOdvs().size());
        assertEquals("2004711", profile.getFavoriteOdvs().get(0).getID());
        assertEquals(Odv.TYPE_ODV_STOP, profile.getFavoriteOdvs().get(0).getType());
    }
}
