package MainMenu;

public class CountLimiter {

    /**
     * Count responses need at least 12 fields, and fields 10 and 11 must parse as long values;
     * otherwise an exception reaches the caller.
     */
    public static String[] main(String[] DeviceResponse_parsed)
    {
        /* Check if Device Response is a count */
        if(   DeviceResponse_parsed[2].equals("W")
           || DeviceResponse_parsed[2].equals("S")
           || DeviceResponse_parsed[2].equals("I")
           || DeviceResponse_parsed[2].equals("E"))
        {
            //Continue
        }
        else
        {
            // Non-count responses leave the stored last counts untouched.
            return DeviceResponse_parsed;
        }

        /* Initialize overrided variables */
        String override_Ch1 = "false";
        String override_Ch2 = "false";

        /* Get prior counts */
        long lastCount_1 = MainMenuUI.appUI.LastCount_Ch1;
        long lastCount_2 = MainMenuUI.appUI.LastCount_Ch2;

        /* Copy parsed array into a larger one with two slots for the override flags */
        int length_DeviceResponse = DeviceResponse_parsed.length + 2;
        // The two extra slots hold "false" or "true(<raw count>)" for channel 1 and channel 2.
        String[] DeviceResponse = new String[length_DeviceResponse];
        System.arraycopy(DeviceResponse_parsed, 0, DeviceResponse, 0, length_DeviceResponse - 2);
        
        /* Get Counts and create variables for final result. */
        long counts_Ch1 = Long.parseLong(DeviceResponse[10]);
        long counts_Ch2 = Long.parseLong(DeviceResponse[11]);

        /* Calc RPD between the readings (if any positive counts) */
        double RPD = 0.0;
        if (counts_Ch1 > 0 || counts_Ch2 > 0) {
            // RPD is the absolute difference divided by the mean, as a percent: counts 100 and 0
            // give 100/50*100 = 200.
            RPD = Math.abs((counts_Ch1 - counts_Ch2) / (((double) counts_Ch1 + counts_Ch2) / 2.0)) * 100.0;
        }

        /* If counts are >20 and RPD>50% then correct the higher one */
        if(counts_Ch1>20 && RPD>50 && counts_Ch2<counts_Ch1){
           // With channel 1 at 100 and channel 2 at 0, RPD is 200, so channel 1 becomes ceil(0)+1
           // = 1.
           counts_Ch1 = (long) Math.ceil(counts_Ch2 * 1.1) + 1;
           override_Ch1 = "true" + "(" + Long.parseLong(DeviceResponse[10]) + ")";
       }
       else if(counts_Ch2>20 && RPD>50 && counts_Ch1<counts_Ch2){
           counts_Ch2 = (long) Math.ceil(counts_Ch1 * 1.1) + 1;
           override_Ch2 = "true" + "(" + Long.parseLong(DeviceResponse[11]) + ")";
       } 

        /* Limit counts if new count is more than 2x the last one */
        if(counts_Ch1>20 && counts_Ch1 > 2*lastCount_1){

            // The second check runs on values the RPD step may already have lowered. Last count 30
            // and new count 80 exceeds 60, so the result is 61; above 50 the cap is about 10% over
            // the last count, plus one.
            if(lastCount_1 <= 50){
                counts_Ch1 = 2*lastCount_1 + 1;
            } else {
                counts_Ch1 = (long) Math.ceil(lastCount_1 * 1.1) + 1;
            }

            // The flag always records the raw device value, even if both checks changed the count.
            override_Ch1 = "true" + "(" + Long.parseLong(DeviceResponse[10]) + ")";
        }

        /* Do the same for Channel 2 */
        if(counts_Ch2>20 && counts_Ch2 > 2*lastCount_2){

            if(lastCount_2 <= 50){
                counts_Ch2 = 2*lastCount_2 + 1;
            } else {
                counts_Ch2 = (long) Math.ceil(lastCount_2 * 1.1) + 1;
            }

            override_Ch2 = "true" + "(" + Long.parseLong(DeviceResponse[11]) + ")";
        }

        /* Assigned changed counts to last counts */
        MainMenuUI.appUI.LastCount_Ch1 = counts_Ch1;
        MainMenuUI.appUI.LastCount_Ch2 = counts_Ch2;

        /* Apply changes to array */
        DeviceResponse[10] = Long.toString(counts_Ch1);
        DeviceResponse[11] = Long.toString(counts_Ch2);

        DeviceResponse[length_DeviceResponse-2] = override_Ch1;
        DeviceResponse[length_DeviceResponse-1] = override_Ch2;

        return DeviceResponse;
    }
    
}
