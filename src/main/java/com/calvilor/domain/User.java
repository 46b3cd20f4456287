/*
 * Holds a user's login, server keys, phone number and family flag, filled from a server reply by
 * parseXML. Parsing is plain substring search, not an XML parser: each field takes the text
 * between the first matching open tag and its closing tag. Department and org keys are taken from
 * the first key element after their own open tag.
 */
package com.calvilor.domain;

public class User extends DomainObject
{
    public String userid;
    public String password;
    public String userKey;
    public String authorKey;
    public String deptKey;
    public String orgKey;
    public String phoneNumber = null;
    boolean isFamily = false;

    public String getUserid()
    {
        return userid;
    }

    public void setUserid(String userid)
    {
        this.userid = userid;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }


    public User()
    {

    }

    /**
     * Valid only when userKey parses as an int above zero: "42" passes, while "0", "-3", "abc" and
     * "9999999999" (which overflows int) fail.
     */
    public boolean isValidUser()
    {
        boolean result = false;
        if(this.userKey!=null && this.userKey.length()>0) {
            try {
                if(new Integer(userKey).intValue()>0) {
                    result = true;
                }
            }
            catch(Exception e) {
                //userKey is not numerical, bad format, we don't want that
            }
        }
        return result;
    }

    public boolean isFamily() {
        return isFamily;
    }

    public void setFamily(boolean isFamily) {
        this.isFamily = isFamily;
    }

    @Override
    public boolean isUser() {
        return true;
    }

    @Override
    public DomainObject parseXML(String xmlString)
    {
        this.setOriginalXML(xmlString);

        // userKey comes from the first key element anywhere in the string, so the user's own key
        // element has to come before any department or org key element.
        int pos1 = xmlString.indexOf("<key>");
        int pos2 = xmlString.indexOf("</key>");
        if (pos1 >= 0)
        {
            pos1 += ("<key>".length());
            userKey = xmlString.substring(pos1, pos2);
            userKey = userKey.trim();
        }

        pos1 = xmlString.indexOf("<aKey>");
        pos2 = xmlString.indexOf("</aKey>");
        // These fields require the closing tag to come after the opening one; otherwise the field
        // keeps its earlier value.
        if (pos1 >= 0 && pos2>pos1)
        {
            pos1 += ("<aKey>".length());
            authorKey = xmlString.substring(pos1, pos2);
            authorKey = authorKey.trim();
        }

        pos1 = xmlString.indexOf("<dur>");
        pos2 = xmlString.indexOf("</dur>");
        if (pos1 >= 0 && pos2>pos1)
        {
            pos1 += ("<dur>".length());
            userid = xmlString.substring(pos1, pos2);
            userid = userid.trim();
        }

        pos1 = xmlString.indexOf("<rxnp>");
        pos2 = xmlString.indexOf("</rxnp>");
        if (pos1 >= 0 && pos2>pos1)
        {
            pos1 += ("<rxnp>".length());
            password = xmlString.substring(pos1, pos2);
            password = password.trim();
        }

        pos1 = xmlString.indexOf("<department>");
        if (pos1 >= 0)
        {
            // The search starts at the department tag, so this finds the first key after it rather
            // than the user's key.
            pos1 = xmlString.indexOf("<key>", pos1);
            pos2 = xmlString.indexOf("</key>", pos1);
            if (pos1 >= 0 && pos2>pos1)
            {
                pos1 += ("<key>".length());
                deptKey = xmlString.substring(pos1, pos2);
                deptKey = deptKey.trim();
            }
        }

        pos1 = xmlString.indexOf("<org>");
        if (pos1 >= 0)
        {
            pos1 = xmlString.indexOf("<key>", pos1);
            pos2 = xmlString.indexOf("</key>", pos1);
            if (pos1 >= 0 && pos2>pos1)
            {
                pos1 += ("<key>".length());
                orgKey = xmlString.substring(pos1, pos2);
                orgKey = orgKey.trim();
            }
        }

        String firstName = null;
        pos1 = xmlString.indexOf("<firstName>");
        pos2 = xmlString.indexOf("</firstName>");
        if (pos1 >= 0)
        {
            pos1 += ("<firstName>".length());
            firstName = xmlString.substring(pos1, pos2).trim();
        }

        String lastName = null;
        pos1 = xmlString.indexOf("<lastName>");
        pos2 = xmlString.indexOf("</lastName>");
        if (pos1 >= 0)
        {
            pos1 += ("<lastName>".length());
            lastName = xmlString.substring(pos1, pos2).trim();
        }

        pos1 = xmlString.indexOf("<isfam>");
        pos2 = xmlString.indexOf("</isfam>");
        if (pos1 >= 0)
        {
            pos1 += ("<isfam>".length());
            String eventTypeStr = xmlString.substring(pos1, pos2);
            // Family only when the text is exactly 1, ignoring case; any other text, including 1
            // with surrounding spaces, gives false.
            this.isFamily = eventTypeStr.equalsIgnoreCase("1");
        }

        pos1 = xmlString.indexOf("<ph>");
        pos2 = xmlString.indexOf("</ph>");
        if (pos1 >= 0)
        {
            pos1 += ("<ph>".length());
            // Kept untrimmed, unlike the other fields.
            this.phoneNumber = xmlString.substring(pos1, pos2);
        }
        return this;
    }
}
