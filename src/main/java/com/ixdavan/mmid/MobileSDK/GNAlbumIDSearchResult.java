/*
 * Holds the outcome of an album ID search on top of GNSearchResult: matched responses, no-match
 * strings and per-file errors, each read back as empty rather than null when unset.
 */
package com.ixdavan.mmid.MobileSDK;

import java.util.ArrayList;

/*
 * Result of a Music ID search
 */
public class GNAlbumIDSearchResult extends GNSearchResult
{
    private GNAlbumIDSearchResponse[] responses;
    private ArrayList<String> NoMatchResponses;
    private ArrayList<GNAlbumIDFileError> ErrorResponses;


    GNAlbumIDSearchResult(GNConfig config)
    {
        super(config);
    }

    GNAlbumIDSearchResult(GNResult fpResult)
    {
        super(fpResult);
    }

    /**
     * Returns a zero-length array instead of null when no responses were set.
     */
    @Override
    public GNAlbumIDSearchResponse[] getResponses()
    {
        if (responses == null)
            return new GNAlbumIDSearchResponse[0];
        else
            return responses;
    }

    protected void setResponses(GNAlbumIDSearchResponse[] responses)
    {
        this.responses = responses;
    }

    /**
     * When unset, each call returns a new empty list, so adding to it keeps nothing; stored values
     * come only through the setter.
     */
    public ArrayList<String> getNoMatchResponses()
    {
        if (NoMatchResponses == null)
            return new ArrayList<>();
        else
            return NoMatchResponses;
    }

    protected void setNoMatchResponses(ArrayList<String> matchResponses)
    {
        NoMatchResponses = matchResponses;
    }

    /**
     * Same rule as the no-match list: GNAlbumIDQuery adds to the returned list and then calls
     * setErrorResponses so its additions are kept.
     */
    public ArrayList<GNAlbumIDFileError> getErrorResponses()
    {
        if (ErrorResponses == null)
            return new ArrayList<>();
        else
            return ErrorResponses;
    }

    protected void setErrorResponses(ArrayList<GNAlbumIDFileError> errorResponses)
    {
        ErrorResponses = errorResponses;
    }
}
