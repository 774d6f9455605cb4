/*
 * Splits a list of file attributes into batches for album lookup. groupsFromAttributeList groups
 * files by artist, then by album title within each artist, and splits any group larger than
 * MAX_COUNT into parts of nearly equal size. Each resulting group goes through submitFlagCheck,
 * which marks the group when any file lacks a GN ID, album title, track title, artist or genre.
 */
package com.ixdavan.mmid.MobileSDK;

import java.util.ArrayList;
import java.util.Collections;

class GNAlbumIdGroup
{
    private ArrayList<GNAlbumIdAttributes> filesAttributes;
    boolean submitFlag;
    /**
     * Largest group size kept whole; larger groups are split.
     */
    private static int MAX_COUNT = 99;

    public ArrayList<GNAlbumIdAttributes> getFilesAttributes()
    {
        return filesAttributes;
    }

    public boolean isSubmitFlag()
    {
        return submitFlag;
    }

    public void setSubmitFlag(boolean submitFlag)
    {
        this.submitFlag = submitFlag;
    }

    GNAlbumIdGroup(ArrayList<GNAlbumIdAttributes> files, boolean submitFlag)
    {
        this.filesAttributes = files;
        this.submitFlag = submitFlag;
    }

    GNAlbumIdGroup(ArrayList<GNAlbumIdAttributes> files)
    {
        this.filesAttributes = files;
    }

    /**
     * Sorts the caller's list in place with ArtistComparator, and each artist group with
     * AlbumComparator, so the input order changes.
     */
    static ArrayList<GNAlbumIdGroup> groupsFromAttributeList(ArrayList<GNAlbumIdAttributes> input)
    {
        ArrayList<GNAlbumIdGroup> artistGroups = new ArrayList<GNAlbumIdGroup>();
        ArrayList<GNAlbumIdGroup> albumGroups = new ArrayList<GNAlbumIdGroup>();

        ArtistComparator artistComparator = new ArtistComparator();
        Collections.sort(input, artistComparator);

        String artist = null;
        ArrayList<GNAlbumIdAttributes> artistTempList = null;
        GNAlbumIdGroup ig = null;

        try
        {
            for (GNAlbumIdAttributes ia : input)
            {
                String temp = ia.getArtist();

                // A new group starts whenever the artist differs from the previous entry, ignoring
                // case; only adjacent entries merge, so the sort has to put equal artists
                // together. Each empty artist gets its own group, and the starting null never
                // matches, so the first entry always opens a group.
                if (!temp.equalsIgnoreCase(artist) || temp.equals(""))
                {
                    artistTempList = new ArrayList<GNAlbumIdAttributes>();
                    artistTempList.add(ia);

                    artist = temp;
                    ig = new GNAlbumIdGroup(artistTempList);

                    artistGroups.add(ig);
                } else
                {
                    artistTempList.add(ia);
                }
            }

            ArrayList<GNAlbumIdAttributes> albumTempList = null;
            GNAlbumIdGroup item = null;
            String albumName = null;

            for (GNAlbumIdGroup g : artistGroups)
            {
                // Reset for each artist, so equal album titles under different artists stay in
                // separate groups.
                albumName = null;

                AlbumComparator albumComparator = new AlbumComparator();
                Collections.sort(g.getFilesAttributes(), albumComparator);

                for (GNAlbumIdAttributes j : g.getFilesAttributes())
                {
                    String temp = j.getAlbumTitle();

                    // Same rule as for artists: adjacent equal titles, ignoring case, share a
                    // group, and each empty title stands alone.
                    if (!temp.equalsIgnoreCase(albumName) || temp.equals(""))
                    {
                        albumTempList = new ArrayList<GNAlbumIdAttributes>();
                        albumTempList.add(j);

                        albumName = temp;
                        item = new GNAlbumIdGroup(albumTempList);
                        albumGroups.add(item);
                    } else
                    {
                        albumTempList.add(j);
                    }
                }
            }
        } catch (Exception e)
        {
            // On any exception the stack trace is printed, and the album groups built so far are
            // still sized and returned.
            e.printStackTrace();
        }

        ArrayList<GNAlbumIdGroup> sizedGroups = new ArrayList<GNAlbumIdGroup>();

        for (GNAlbumIdGroup gig : albumGroups)
        {
            double count = gig.getFilesAttributes().size();

            if (count > MAX_COUNT)
            {
                // Splits into ceil(count / 99) parts whose sizes differ by at most one, and the
                // first addTrack parts get one extra file. For 250 files: linkSize 3, basicSize
                // 83, addTrack 1, giving parts of 84, 83 and 83.
                int linkSize = (int) Math.ceil(count / MAX_COUNT);
                int addTrack = (int) count % linkSize;
                int basicSize = (int) count / linkSize;

                int lastIndex = 0;
                ArrayList<GNAlbumIdAttributes> smallGroupFiles;

                for (int i = 0; i < linkSize; i++)
                {
                    int end = lastIndex + basicSize + (i < addTrack ? 1 : 0);

                    // Copies the sublist, so each part is its own list rather than a view of the
                    // oversized one.
                    smallGroupFiles = new ArrayList<GNAlbumIdAttributes>(gig.getFilesAttributes().subList(lastIndex, end));
                    lastIndex = end;

                    GNAlbumIdGroup t = new GNAlbumIdGroup(smallGroupFiles);
                    t = submitFlagCheck(t);

                    sizedGroups.add(t);
                }
            } else
            {
                GNAlbumIdGroup t = submitFlagCheck(gig);
                sizedGroups.add(t);
            }
        }

        artistGroups.clear();
        artistGroups = null;

        return sizedGroups;
    }

    /**
     * Sets the flag when any file has a null or empty GN ID, album title, track title, artist or
     * genre, and stops at the first such file; it never clears a flag and returns the same group
     * it was given.
     */
    public static GNAlbumIdGroup submitFlagCheck(GNAlbumIdGroup t)
    {
        for(GNAlbumIdAttributes at : t.getFilesAttributes())
        {
            if(at.getGnId() == null || at.getGnId().equals("") ||
                    at.getAlbumTitle()== null || at.getAlbumTitle().equals("")
                    || at.getTrackTitle()== null || at.getTrackTitle().equals("")
                    || at.getArtist() == null || at.getArtist().equals("")
                    || at.getGenre() == null || at.getGenre().equals(""))
            {
                t.setSubmitFlag(true);
                break;
            }
        }

        return t;
    }
}
