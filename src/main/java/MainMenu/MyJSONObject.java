/*
 * Extends json-simple's JSONObject so that a key/value pair given as strings is stored with a
 * typed value, and so that printed output puts one key/value pair per line for users to read. The
 * two-argument constructor picks Boolean, Integer or String for the value; toJSONString rewrites
 * the parent's compact text character by character; toJSONArrayElementString appends a separator
 * for writing objects one after another.
 */
package MainMenu;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

public class MyJSONObject extends JSONObject implements JSONAware
{
    String keyName;
    
    public MyJSONObject()
    {

    }
    
    public MyJSONObject(String key, String value)
    {
        boolean valueIsBoolean = false;
        boolean valueIsInteger = false;
        
        boolean boolValue = false;
        int intValue = 0;
        
        keyName = key;
        
        // Only exact lowercase "true" and "false" count; "True" stays a String.
        if ("true".equals(value) || "false".equals(value))
        {
            valueIsBoolean = true;
            boolValue = "true".equals(value);
        }
        
        if (GetValueIsNumeric(value))
        {
            valueIsInteger = true;
            // For example "42" is stored as Integer 42, while "4.2" and "3000000000" fail parseInt
            // and stay Strings.
            intValue = Integer.parseInt(value);
        }
        
        if (valueIsBoolean)
        {
            put(key, boolValue);
        }
        else if (valueIsInteger)
        {
            put(key, intValue);
        }
        else
        {
            put(key, value);
        }
    }
    
    private boolean GetValueIsNumeric(String inp)
    {
        try
        {
            // parseInt also throws NumberFormatException for null, so a null value takes the
            // String branch and is stored as null.
            Integer.parseInt(inp);
            return true;
        }
        catch (NumberFormatException ex)
        {
            return false;
        }
    }
    
    @Override
    public String toJSONString()
    {
        // This function scrubs the JSON string to ensure all JSON Objects are
        //   printed with one line per key/value pair, as to be readable by users.
        String superString = super.toJSONString();
        StringBuilder sb = new StringBuilder();
        
        // For example, the parent text {"a":1,"b":"x"} becomes "{ ", then "a":1, then a comma with
        // a newline and tab, then "b":"x" and a closing brace.
        for (int i = 0; i < superString.length(); i++)
        {
            if (superString.charAt(i) == '{')
            {
                sb.append(superString.charAt(i) + " ");
            }
            else if (superString.charAt(i) == '[')
            {
                sb.append(superString.charAt(i) + AppUI.newline + "\t");
            }
            else if (superString.charAt(i) == '}')
            {
                // A brace right after ']' closes an object whose last value is an array, and is
                // followed by a blank line.
                if (superString.charAt(i-1) == ']')
                {
                    sb.append(superString.charAt(i) + AppUI.newline + AppUI.newline);
                }
                else if (i < superString.length() - 1)
                {
                    // When a comma follows, the brace stays on its line and the comma's branch
                    // adds the break.
                    if (superString.charAt(i+1) != ',')
                    {
                        sb.append(" " + superString.charAt(i) + AppUI.newline);
                    }
                    else
                    {
                        sb.append(" " + superString.charAt(i));
                    }
                }
                else
                {
                    sb.append(superString.charAt(i));
                }
            }
            else if (superString.charAt(i) == ',')
            {
                // A comma followed by a space is left inline, so ", " inside a value is not split.
                if (superString.charAt(i+1) == ' ')
                {
                    sb.append(superString.charAt(i));
                }
                else
                {
                    sb.append(superString.charAt(i) + AppUI.newline + "\t");
                }
            }
            else
            {
                sb.append(superString.charAt(i));
            }
        }
        
        // trim removes the leading and trailing whitespace added around the outermost braces.
        return sb.toString().trim();
    }
    
    public String toJSONArrayElementString()
    {
        String superString = this.toJSONString();
        // This uses a literal "\n" rather than AppUI.newline.
        return superString + ",\n\n";
    }
}
