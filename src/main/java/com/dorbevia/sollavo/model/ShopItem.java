/*
 * Mutable holder for a shop's node id, modification date, logo URL and picture URL, filled only
 * through setters. Until a setter runs, the getters return -1 or "".
 */
package com.dorbevia.sollavo.model;

public class ShopItem
{
    private int _shopNid = -1;
    private long _modifiedDate = -1;
    private String _logoUrl = "";
    private String _pictureUrl = "";

    public int getShopNid()
    {
        return _shopNid;
    }

    /**
     * The setters store values as given, including null strings.
     */
    public void setShopNid( int shopNid )
    {
        _shopNid = shopNid;
    }

    public long getModifiedDate()
    {
        return _modifiedDate;
    }

    public void setModifiedDate( long modifiedDate )
    {
        _modifiedDate = modifiedDate;
    }

    public String getLogoUrl()
    {
        return _logoUrl;
    }

    public void setLogoUrl( String logoUrl )
    {
        _logoUrl = logoUrl;
    }

    public String getPictureUrl()
    {
        return _pictureUrl;
    }

    public void setPictureUrl( String pictureUrl )
    {
        _pictureUrl = pictureUrl;
    }
}
