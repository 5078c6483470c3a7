/*
 * Holds a distinguished name as separate fields (common name, organizational units, organization,
 * locality, state, postal code, country, email) plus a list of other "type=value" attributes, next
 * to the encoded form kept by the BERObject superclass. expand decodes the encoded name into the
 * fields and collapse drops the encoded form; the constructors that take field strings without
 * encoded bytes end with collapse, so those items carry only fields. Several OUs share one string
 * joined by commas, most general first, with commas inside a unit written as "\,", and
 * getRFC1779String splits that string with the nested splitter and writes the units back most
 * specific first. The remaining methods check field lengths or render the fields as text.
 */
package com.ibm.gsk.ikeyman.basic;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

public class DNItem extends BERObject implements BERObjectParser
{

    /**
     * Passes nine nulls, so it goes through the constructor that calls setEncoded with null
     * instead of collapse.
     */
    public DNItem()
    {
        this(null, null, null, null, null, null, null, null, null);
    }

    /**
     * Keeps only the encoded bytes; every field stays null until expand runs.
     */
    public DNItem(byte b[])
    {
        super(b);
    }

    /**
     * Locality, state, postal code and email are left null.
     */
    public DNItem(String cn, String ou, String o, String c)
    {
        this(cn, ou, o, null, null, null, c, null);
    }

    public DNItem(String cn, String ou, String o, String l, String s,
                  String pc, String c, String em)
    {
        this.cn = cn;
        this.ou = ou;
        this.o = o;
        this.l = l;
        this.s = s;
        this.pc = pc;
        this.c = c;
        this.em = em;
        optional = null;
        collapse();
    }

    /**
     * Unlike the eight-argument form this hands encodedFields to setEncoded instead of clearing
     * the encoded form, so fields and encoding can both be present.
     */
    public DNItem(String cn, String ou, String o, String l, String s,
                  String pc, String c, String em, byte[] encodedFields)
    {
        this.cn = cn;
        this.ou = ou;
        this.o = o;
        this.l = l;
        this.s = s;
        this.pc = pc;
        this.c = c;
        this.em = em;
        this.optional = null;
        setEncoded(encodedFields);
    }

    /**
     * Fills the fields from the encoded X.500 name. Several OUs are joined by commas, the most
     * general first, with commas inside a unit escaped; attributes without a field of their own go
     * to the optional list as "type=value".
     */
    public void expand()
    {
        if (berData == null)
        {
            return;
        }
        // Mapping these object identifiers to names makes the RFC 2253 output use POSTALCODE and
        // EMAILADDRESS, which the branches below match, instead of dotted numbers.
        Map keywords = new HashMap();
        keywords.put("2.5.4.17", "POSTALCODE");
        keywords.put("1.2.840.113549.1.9.1", "EMAILADDRESS");
        try
        {
            LdapName name = new LdapName(new X500Principal(berData).getName(X500Principal.RFC2253, keywords));
            // LdapName lists RDNs starting from the rightmost one in the string, the most general,
            // so later OUs are appended after earlier ones. Example: CN=a,OU=x,OU=y\,z,O=org
            // yields ou "y\,z,x".
            for (Iterator it = name.getRdns().iterator(); it.hasNext();)
            {
                Rdn rdn = (Rdn) it.next();
                // Types are upper-cased before matching; a value already in ou gets the decoded
                // units appended rather than replaced, while the other fields are overwritten.
                String type = rdn.getType().toUpperCase();
                String value = rdn.getValue().toString();
                if (type.equals("CN")) cn = value;
                else if (type.equals("OU")) ou = (ou == null) ? value.replace(",", "\\,") : ou + "," + value.replace(",", "\\,");
                else if (type.equals("O")) o = value;
                else if (type.equals("L")) l = value;
                else if (type.equals("ST")) s = value;
                else if (type.equals("POSTALCODE")) pc = value;
                else if (type.equals("C")) c = value;
                else if (type.equals("EMAILADDRESS")) em = value;
                else addOptionalField(rdn.toString());
            }
        }
        catch (Exception e)
        {
            // A decoding failure is only logged; fields set before it keep their new values.
            KMUtil.debugMsg("DNItem::expand() 8000, " + e);
        }
    }

    public void collapse()
    {
        berData = null;
    }

    /**
     * Requires cn, ou, o, l and s to be at most 64 characters, s at least 3, and c null or exactly
     * 2; null fields pass, and pc, em and the optional list are not checked. The joined ou string
     * is measured as a whole, so two units of 40 characters (81 with the comma) fail.
     */
    public boolean isValidDN()
    {
        if (cn != null && cn.length() > 64)
        {
            return false;
        }
        if (ou != null && ou.length() > 64)
        {
            return false;
        }
        if (o != null && o.length() > 64)
        {
            return false;
        }
        if (l != null && l.length() > 64)
        {
            return false;
        }
        if (s != null && (s.length() > 64 || s.length() < 3))
        {
            return false;
        }
        return c == null || c.length() == 2;
    }

    public String getCommonName()
    {
        return cn;
    }

    public String getOrganizationUnit()
    {
        return ou;
    }

    public String getOrganization()
    {
        return o;
    }

    public String getLocality()
    {
        return l;
    }

    public String getState()
    {
        return s;
    }

    public String getCountryName()
    {
        return c;
    }

    public String getZipCode()
    {
        return pc;
    }

    public String getEmailAddr()
    {
        return em;
    }

    /**
     * Returns the internal Vector, not a copy, so changes by the caller alter this item; null when
     * no optional field is set.
     */
    public Vector getOptional()
    {
        return optional;
    }

    /**
     * Copies the elements into this item's own Vector, reusing and clearing it if present, so
     * later changes to the argument do not reach this item; null empties the field.
     */
    public void setOptional(Vector vector)
    {
        if (vector == null)
        {
            optional = null;
        }
        else
        {
            if (optional == null)
            {
                optional = new Vector();
            }
            else
            {
                optional.removeAllElements();
            }
            for (int index = 0; index < vector.size(); index++)
            {
                String s = (String) vector.elementAt(index);
                optional.addElement(s);
            }

        }
    }

    /**
     * Null is ignored; a duplicate is appended again.
     */
    public void addOptionalField(String s)
    {
        if (s == null)
        {
            return;
        }
        if (optional == null)
        {
            optional = new Vector();
        }
        optional.addElement(s);
    }

    /**
     * Builds a comma-separated name with each value in double quotes, in the order cn, OUs, o, l,
     * st, POSTALCODE, c, email, leaving out null fields.
     */
    public String getRFC1779String()
    {
        StringBuffer dnBuf = new StringBuffer();
        if (cn != null)
        {
            dnBuf.append("cn=\"" + cn + "\"");
        }
       if (ou != null) {
           // Splits on commas not preceded by a backslash, with "\," turning into a plain comma,
           // then walks the units backwards so the most specific comes first. Example: ou "y\,z,x"
           // gives ou="x",ou="y,z".
           Strings strings = StringSplitterImpl.getStringSplitter().getStrings(ou, ',', '\\');
           List list = new LinkedList();
           while (strings.hasNext()) {
               list.add(strings.next());
           }
           ListIterator li = list.listIterator(list.size());
           while (li.hasPrevious()) {
               // A comma goes before a unit only when something precedes it, so an item without cn
               // starts directly with ou.
               if(dnBuf.length() > 0)
                   dnBuf.append(',');
                    String name = (String)li.previous();
                    dnBuf.append("ou=\"" + name + "\"");
           }
        }
        if (o != null)
        {
            dnBuf.append(",o=\"" + o + "\"");
        }
        if (l != null)
        {
            dnBuf.append(",l=\"" + l + "\"");
        }
        if (s != null)
        {
            dnBuf.append(",st=\"" + s + "\"");
        }
        if (pc != null)
        {
            dnBuf.append(",POSTALCODE=\"" + pc + "\"");
        }
        if (c != null)
        {
            dnBuf.append(",c=\"" + c + "\"");
        }
        if (em != null)
        {
            dnBuf.append(",email=\"" + em + "\"");
        }
        // Without cn and ou the name starts at a later part, whose leading comma is dropped.
        if (dnBuf.length() > 0 && dnBuf.charAt(0) == ',')
        {
            dnBuf.deleteCharAt(0);
        }
        return new String(dnBuf);
    }

    /**
     * Lays out one line each for cn, ou and o, then one location line joining l, s, pc and c with
     * ", ", then email and the optional list in Vector's bracketed form; absent parts leave no
     * blank line and an item with no fields gives "". Example: cn "a", l "Town", c "US" gives
     * "a\nTown, US".
     */
    public String toStringWithoutTag()
    {
        String text = "";
        String location = "";
        if (cn != null)
        {
            text = cn;
        }
        if (ou != null)
        {
            text = (text.equals("") ? "" : text + "\n") + ou;
        }
        if (o != null)
        {
            text = (text.equals("") ? "" : text + "\n") + o;
        }
        if (l != null)
        {
            location = l;
        }
        if (s != null)
        {
            location = (location.equals("") ? "" : location + ", ") + s;
        }
        if (pc != null)
        {
            location = (location.equals("") ? "" : location + ", ") + pc;
        }
        if (c != null)
        {
            location = (location.equals("") ? "" : location + ", ") + c;
        }
        if (!location.equals(""))
        {
            text = (text.equals("") ? "" : text + "\n") + location;
        }
        if (em != null)
        {
            text = (text.equals("") ? "" : text + "\n") + em;
        }
        if (optional != null)
        {
            text = (text.equals("") ? "" : text + "\n") + optional.toString();
        }
        return text;
    }

    /**
     * Same layout as toStringWithoutTag with a tag before each value; the one-letter tags carry a
     * space, as in "o =", so every tag is three characters.
     */
    public String toStringWithoutTagForKeyInfo()
    {
        String text = "";
        String location = "";
        if (cn != null)
        {
            text = "cn=" + cn;
        }
        if (ou != null)
        {
            text = (text.equals("") ? "" : text + "\n") + "ou=" + ou;
        }
        if (o != null)
        {
            text = (text.equals("") ? "" : text + "\n") + "o =" + o;
        }
        if (l != null)
        {
            location = "l =" + l;
        }
        if (s != null)
        {
            location = (location.equals("") ? "" : location + ", ") + "s =" + s;
        }
        if (pc != null)
        {
            location = (location.equals("") ? "" : location + ", ") + "pc=" + pc;
        }
        if (c != null)
        {
            location = (location.equals("") ? "" : location + ", ") + "c =" + c;
        }
        if (!location.equals(""))
        {
            text = (text.equals("") ? "" : text + "\n") + location;
        }
        if (em != null)
        {
            text = (text.equals("") ? "" : text + "\n") + "em=" + em;
        }
        if (optional != null)
        {
            text = (text.equals("") ? "" : text + "\n") + optional.toString();
        }
        return text;
    }

    public String toString()
    {
        return paramString();
    }


    /**
     * Appends ", TAG=value" for each non-null field after the superclass text, with state shown as
     * S and postal code as PC.
     */
    public String paramString()
    {
        String params = "";
        if (cn != null)
        {
            params = params + ", CN=" + cn;
        }
        if (ou != null)
        {
            params = params + ", OU=" + ou;
        }
        if (o != null)
        {
            params = params + ", O=" + o;
        }
        if (l != null)
        {
            params = params + ", L=" + l;
        }
        if (s != null)
        {
            params = params + ", S=" + s;
        }
        if (pc != null)
        {
            params = params + ", PC=" + pc;
        }
        if (c != null)
        {
            params = params + ", C=" + c;
        }
        if (em != null)
        {
            params = params + ", EM=" + em;
        }
        if (optional != null)
        {
            params = params + ", OPT=" + optional.toString();
        }
        return super.toString() + params;
    }

    private String cn;
    /**
     * All organizational units in one comma-joined string, most general first, commas inside a
     * unit escaped as "\,".
     */
    private String ou;
    private String o;
    private String l;
    private String s;
    private String pc;
    private String c;
    private String em;
    /**
     * Extra attributes as "type=value" strings; null until one is set or added.
     */
    private Vector optional;

  /**
   * Cannot be instantiated, since the constructor always throws; it only hands out one shared
   * splitter that keeps no state between calls.
   */
  public static final class StringSplitterImpl
  {
      private StringSplitterImpl() throws UnsupportedOperationException
      {
          throw new UnsupportedOperationException();
      }

      private static final StringSplitter stringSplitter = new StringSplitter()
      {
          // Splits str at each unescaped ch. After esc, a ch or esc is kept bare and any other
          // character keeps a backslash before it; a trailing empty piece is dropped but empty
          // pieces elsewhere stay, so "a,,b" gives "a", "", "b" and "a," gives just "a".
          public Strings getStrings(String str, char ch, char esc) throws NullPointerException
          {
              if (str == null)
              {
                  throw new NullPointerException();
              }
              // Each input character adds at most one output character on balance, so a buffer of
              // the input's length cannot overflow.
              final char[] buffer = new char[str.length()];
              final List strings = new LinkedList();
              boolean escaped = false;
              int j = 0;
              for (int i = 0; i < str.length(); i++)
              {
                  char c = str.charAt(i);
                  if (escaped)
                  {
                      escaped = false;
                      if ((c != ch) && (c != esc))
                      {
                          buffer[j++] = '\\';
                      }
                      buffer[j++] = c;
                  }
                  else if (c == ch)
                  {
                      strings.add(new String(buffer, 0, j));
                      j = 0;
                  }
                  else if (c == esc)
                  {
                      escaped = true;
                  }
                  else
                  {
                      buffer[j++] = c;
                  }
              }
              // Only a non-empty last piece is added; an esc at the very end is dropped with no
              // output.
              if (j > 0)
              {
                  strings.add(new String(buffer, 0, j));
              }
              return new DNItem.Strings()
              {
                  private final Iterator iterator = strings.iterator();
                  // Counts the pieces returned by next so far.
                  private int position;

                  public boolean hasNext()
                  {
                      return this.iterator.hasNext();
                  }

                  public String next() throws NoSuchElementException
                  {
                      if (hasNext())
                      {
                          this.position += 1;
                          return (String) this.iterator.next();
                      }
                      throw new NoSuchElementException();
                  }

                  public int getPosition()
                  {
                      return this.position;
                  }
              };
          }
      };

      public static StringSplitter getStringSplitter()
      {
          return stringSplitter;
      }
  }

    /**
     * Sequence of split pieces; next throws NoSuchElementException once none remain.
     */
    public interface Strings
    {
        public boolean hasNext();
        public String next() throws NoSuchElementException;
    }

    /**
     * Splits a string on a separator character with an escape character; getStrings throws
     * NullPointerException for a null string.
     */
    public interface StringSplitter
    {
        public Strings getStrings(String str, char ch, char esc) throws NullPointerException;
    }
}
