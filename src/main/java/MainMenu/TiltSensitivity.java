/*
 * Scales a raw tilt count using the shared AppUI sensitivity setting.
 */
package MainMenu;

public class TiltSensitivity
{
    public static long main(long lngRawTilts)
    {
        long lngTilts = lngRawTilts;

        // At sensitivity 5, counts under 500 become 0, and 993 becomes 993/993, which is 1.
        if ( lngTilts >= (1000 - AppUI.tiltSensitivity*100) )
        { lngTilts = Math.round(lngTilts / (1025 - Math.pow(2,AppUI.tiltSensitivity))); }
        else
        { lngTilts = 0; }

        return lngTilts;
    }
}
