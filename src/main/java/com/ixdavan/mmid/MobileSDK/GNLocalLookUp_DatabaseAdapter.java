package com.ixdavan.mmid.MobileSDK;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

/**
 * Reads track metadata from a local SQLite file; getMetadata and clearTables open the shared
 * handle themselves and close it before returning.
 */
class GNLocalLookUp_DatabaseAdapter
{
   // Local DB info
   protected String   DATABASE_NAME;    // Retrieved from constructor
   /**
    * Static, so all adapter instances share one handle; an open in one instance replaces the
    * handle the others see.
    */
   static SQLiteDatabase  db;
   /**
    * Nothing in this class sets this back to true, so after one failed open, later getMetadata and
    * clearTables calls skip the database.
    */
   boolean  DB_OK = true;  // Cleared when the database can't be opened

   static final String TAG = "Ixdavan";

   // Column indices for the Metadata_Music_Core table
   static final String METADATA_CORE_TABLE = "gn_metadata_music_core";
   static final int    coreMetadataIdColumn = 0;
   static final int    trackGnIdColumn = 1;
   static final int    trackTitleColumn = 2;
   static final int    albumNameColumn = 3;
   static final int    albumGnIdColumn = 4;
   static final int    artistNameColumn = 5;

   // Column indices for the Metadata_Music_Extended table
   static final String METADATA_EXTENDED_TABLE = "gn_metadata_music_extended";
   /**
    * The value at this index becomes the link content; the extended lookup matches rows by column
    * name, not by this index.
    */
   static final int    extMetadataIdColumn = 4;
   static final String extMetadataIdColumnName = "metadata_id";
   static final int    sourceColumn = 3;

    // FPXTrack table
    static final String	FP_REF_TABLE = "gn_ref_fp";


   // Filled by setUpLocalDB().
   GNSearchResponse[] GNSearchResponses;

    GNLocalLookUp_DatabaseAdapter(String name)
    {
        DATABASE_NAME = name;
    }

   // Gets metadata from the DB for each given offset.
   // Each offset selects at most one row of the core table; the result
   // array has one entry per offset.
   // Retrieves the metadata main fields first, then retrieves the
   // extended metadata info into an array of link data.

   GNSearchResponse[]  getMetadata(int[] offsets)
   {
       GNSearchResponse[]      responses = null;

      // Database problems?
      try
      {
         // NO_LOCALIZED_COLLATORS skips locale collator setup, so the file needs no
         // android_metadata table.
         db = SQLiteDatabase.openDatabase(DATABASE_NAME,
            null,
            SQLiteDatabase.NO_LOCALIZED_COLLATORS);
      }
      catch (SQLiteException e)
      {
         DB_OK = false;
      }

      if (DB_OK)
      {
         Cursor cursor = null;
         Cursor ecursor;

         // One slot per offset; an offset past the last row leaves its slot null, because LIMIT 1
         // then returns no row.
         responses = new GNSearchResponse[offsets.length];
         for (int ii = 0; ii < offsets.length; ii++)
         {
            // First get the Metadata for the offset given.  Also copy all
            // the fields we'll need to the Response we will return.
            cursor  =  getCursor("SELECT * from " + METADATA_CORE_TABLE
               + " LIMIT 1 OFFSET " + offsets[ii]);
            if (cursor.isBeforeFirst())
            {
               while (cursor.moveToNext())
               {
                  // OK, let's now grab the extended metadata for this song.
                  String metadata_id = cursor.getString(coreMetadataIdColumn);
                  // The id is bound as a parameter rather than concatenated into the SQL.
                  ecursor = getCursor("SELECT * from "
                     + METADATA_EXTENDED_TABLE
                     + " Where "
                     + extMetadataIdColumnName
                     + " = ?",
                     new String[] { String.valueOf(metadata_id) });

                  // Store the extended data.
                  int extended_size = ecursor.getCount();
                  // Null rather than an empty array when the track has no extended rows.
                  GNLinkData[] LinkDatas = null;    // Init Link Info
                  if (extended_size > 0)
                  {
                     LinkDatas  = new GNLinkData[extended_size];
                     // Counts the rows filled; it can't pass extended_size because the loop reads
                     // the same cursor that getCount measured.
                     int i = 0;
                     if (ecursor.isBeforeFirst())
                     {
                        while (ecursor.moveToNext())
                        {
                           String content = ecursor.getString(extMetadataIdColumn);
                           String source = ecursor.getString(sourceColumn);

                           GNLinkData cur_link = new GNLinkData(source, content);
                           LinkDatas[i++] = cur_link;
                        }
                     }
                  }
                  ecursor.close();

                  // Store the match for this offset in the response array.
                  String gnID = cursor.getString(trackGnIdColumn);
                  String track_title = cursor.getString(trackTitleColumn);

                  String album_name = cursor.getString(albumNameColumn);
                  String album_gn_id = cursor.getString(albumGnIdColumn);
                  String artist_name = cursor.getString(artistNameColumn);

                  // Argument order differs from column order: album id comes before album name,
                  // and the title comes last.
                  responses[ii] = setLocalGNSearchResponse(
                     "OK",
                     LinkDatas,
                     gnID,
                     album_gn_id,
                     album_name,
                     artist_name,
                     track_title );
               }
            }
            cursor.close();
         }
         // Cleanup
          if (cursor != null)
          {
              cursor.close();
          }
          db.close();
      }

      return responses;
   }

   // Clear out the tables that we're going to be filling.
   protected boolean clearTables()
   {
      // Database problems?
      try
      {
          db = SQLiteDatabase.openDatabase(DATABASE_NAME,
                  null,
                  SQLiteDatabase.NO_LOCALIZED_COLLATORS);
      }
      catch (SQLiteException e)
      {
          DB_OK = false;
      }

      if (DB_OK)
      {
         // Delete all the data from existing tables
         db.delete(FP_REF_TABLE, null, null);
         db.delete(METADATA_CORE_TABLE, null, null);

         db.delete(METADATA_EXTENDED_TABLE, null, null);

          db.close();
          // Returns true once the deletes are issued; false only when the database could not be
          // opened, now or earlier.
          return true;

      }
      else
         return false;
   }


   /**
    * Reads every track of the core metadata table, together with its
    * extended metadata, into GNSearchResponses.
    */

   boolean setUpLocalDB()
   {
      // This method never opens the database; it uses whatever handle is already in db.
      if (!DB_OK)
         return false;

      // Read all tracks from the core table; for each one, also collect
      // its extended metadata rows as link data.
      // The select list follows the column indices above.
      Cursor cursor  =  getCursor("SELECT metadataid, gnid, tracktitle, albumname, albumid, artistname, tracknum from " + METADATA_CORE_TABLE);

      // The row count sizes GNSearchResponses, so responsesRow can't run past the array.
      int row_count = cursor.getCount();
      if (row_count > 0)
      {
         // This is our result set.
         int	 responsesRow = 0;
         // Declared outside the loop, so the else branch resets it to null; otherwise a track
         // without extended rows would reuse the previous track's links.
         GNLinkData[]	LinkDatas = null;

         GNSearchResponses = new GNSearchResponse[row_count];

         if (cursor.isBeforeFirst())
         {
            while (cursor.moveToNext())
            {
                // The id comes from the first column of the select list, metadataid.
                String id = cursor.getString(coreMetadataIdColumn);

                Cursor ecursor = getCursor("SELECT * from " + METADATA_EXTENDED_TABLE + " Where METADATAID" + " = ?",
                        new String[] { String.valueOf(id) });

                int extended_size = ecursor.getCount();

                if (extended_size > 0)
                {
                    LinkDatas  = new GNLinkData[extended_size];
                    int i = 0;
                    if (ecursor.isBeforeFirst())
                    {
                        while (ecursor.moveToNext())
                        {
                            String content = ecursor.getString(extMetadataIdColumn);
                            String source = ecursor.getString(sourceColumn);

                            GNLinkData cur_link = new GNLinkData(source, content);
                            LinkDatas[i++] = cur_link;
                        }
                    }
                }
                else
                    LinkDatas = null;

                ecursor.close();

                // VERY VERY CRITICAL!  Need to match up the fields going in here correctly!
                GNSearchResponse response = setLocalGNSearchResponse("OK", LinkDatas, cursor.getString(trackGnIdColumn),
                        cursor.getString(albumGnIdColumn),
                        cursor.getString(albumNameColumn),
                        cursor.getString(artistNameColumn),
                        cursor.getString(trackTitleColumn));
                GNSearchResponses[responsesRow++] = response;
            }
         }
         // Close the cursor
         cursor.close();
      }
      else
      {
         // An empty table still returns true and leaves GNSearchResponses as it was.
         Log.e("DB Load", "failed to load metadata from table " + METADATA_CORE_TABLE);
         cursor.close();
      }

      db.close();
      return true;
   }

   /**
    * A null argument array means the query has no placeholders.
    */
   private Cursor getCursor(String query)
   {
	   return db.rawQuery(query, null);
   }

   // Runs a query whose ? placeholders are bound to the given values.
   private Cursor getCursor(String query, String[] args)
   {
	   return db.rawQuery(query, args);
   }


    // Builds a response for a local match; fields that don't apply locally are null.
    private static GNSearchResponse setLocalGNSearchResponse(
            String      statusMsg,
            GNLinkData[]  LinkInfo,
            String      gnID,
            String      albumGnID,
            String      album,
            String      artist,
            String      trackTitle)
    {
        // Positional constructor: the artist fills two slots, and most fields are null for a local
        // match.
        return new GNSearchResponse (statusMsg,

                album,
                null,
                artist,
                null,
                null,
                artist,
                null,
                null,
                trackTitle,
                gnID,
                null,
                null,           // album art
                albumGnID,
                null,

                null,
                LinkInfo,
                null,
                null,
                null,
                null,
                null,
                null,

                null,
                null,
                null,
                null,

                null,
                null,
                null,

                null,
                null,
                null,
                null,
                null,

                true,   // If True, then this info came from the local DB.
                null
        );
    }

}
