/*
 * Checks the model layer under Robolectric once the shared backend is up. The test waits for the
 * local database that the app builds at startup to hold its tables, then checks that it answers
 * inserts, lookups and deletes. It also checks that page files sort with embedded numbers compared
 * by value.
 */
package com.dalmevan.manga_reader;

import com.dalmevan.manga_reader.masters.AlphanumComparator;
import com.dalmevan.manga_reader.masters.database.c_ConexionesBD;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The model layer as Application starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModelTest {
    @BeforeClass
    public static void backend() throws Exception {
        // Starting the backend once for the class means it is running before any test; the
        // returned base URL is not needed here.
        Host.server();
    }

    @Test
    public void applicationCreatesTheDatabaseFromBdXml() throws Exception {
        // The tables are created asynchronously at startup, so the test polls for up to 10 seconds
        // until all five exist instead of checking once.
        assertTrue(Host.idleUntil(10000, new Callable<Boolean>() {
            public Boolean call() {
                c_ConexionesBD db = c_ConexionesBD.getInstance();
                return db.tableExist("marc2") && db.tableExist("fav") && db.tableExist("downloads")
                        && db.tableExist("notif_capitulos") && db.tableExist("notificacion");
            }
        }));
        c_ConexionesBD db = c_ConexionesBD.getInstance();
        assertEquals(1, db.ExecuteNonQuery("insert into fav (mangaid, languaje, titulo) values (7, 0, 'x')"));
        assertTrue(db.alMenosUnRegistro("fav", " where mangaid=7"));
        // A query that matches no row yields null.
        assertNull(db.ExecuteEscalar("select titulo from fav where mangaid=8"));
        // The delete goes through ExecuteEscalar; the next assertion is what confirms the row is
        // gone.
        db.ExecuteEscalar("delete from fav where mangaid=7");
        assertEquals(false, db.alMenosUnRegistro("fav", " where mangaid=7"));
        // A statement on a table that does not exist reports -1 instead of throwing.
        assertEquals(-1, db.ExecuteNonQuery("insert into nothing values (1)"));
    }

    @Test
    public void pageFilesSortWithNumbersAsNumbers() {
        File[] pages = {new File("p10.jpg"), new File("p2.jpg"), new File("p1.jpg")};
        // Plain string order would put p10 before p2; this comparator reads digit runs as numbers,
        // giving p1, p2, p10.
        Arrays.sort(pages, new AlphanumComparator());
        assertArrayEquals(new File[]{new File("p1.jpg"), new File("p2.jpg"), new File("p10.jpg")}, pages);
    }
}
