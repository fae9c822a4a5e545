/*
 * Escapes text for XML by replacing the five predefined special characters with their entities.
 */
package org.dorvitor.util;

public class XMLUtils
    {
    /**
     * @return aText with the characters that XML gives a meaning replaced by entities
     */
    public static String escape(String aText)
        {
        // The input length is only a starting capacity, since entities make the text longer.
        StringBuilder sb = new StringBuilder(aText.length());
        for (char c : aText.toCharArray())
            {
            switch (c)
                {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                // Other characters are copied unchanged, e.g. a<b&c becomes a&lt;b&amp;c.
                default: sb.append(c);
                }
            }
        return sb.toString();
        }
    }
