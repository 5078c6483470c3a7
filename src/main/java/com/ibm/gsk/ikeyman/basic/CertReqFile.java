/*
 * Keeps a list file (<dir>/<name>.qer) of pending certificate requests, one line per request,
 * where each line is a label plus a four-character random hex suffix and names a pair of files in
 * the same directory, <line>.crq and <line>.bdr. generatePairFileNames draws the suffix and builds
 * the pair's paths, and addLabel then stores label plus that same suffix, so the two must be
 * called in that order on one instance for the entry to match the files. The lookup methods all go
 * through getTempReqKeyLabels, which also prunes entries whose pair is incomplete and rewrites or
 * deletes the list file, so reading changes what is on disk. The remove methods delete pair files
 * and rewrite the list, deleting it once no entry is left.
 */
package com.ibm.gsk.ikeyman.basic;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Random;
import java.util.Vector;

class CertReqFile
{

    /**
     * Number of random bytes in the suffix; each byte becomes two hex digits, giving the four
     * characters that the label lookups strip with length() - 4.
     */
    static final int RANDOM_BYTES = 2;

    private String dirName = null;
    private String fileName = null;
    private String reqFileName = null;

    /**
     * Random suffix from the most recent generatePairFileNames call; it stays null until then and
     * is read by addLabel to build the stored entry.
     */
    private String tempName = null;
    private String tempPKCS10FileName = null;
    private String tempPrivateKeyFileName = null;

    CertReqFile(String dirName, String fileName)
    {
        this.dirName = dirName;
        this.fileName = fileName;
        reqFileName = this.dirName + File.separator + this.fileName + ".qer";
    }

    /**
     * Draws a fresh suffix on every call, so calling it twice before addLabel makes the stored
     * entry match only the second pair of paths. Example: label "mykey" with suffix "3F0A" gives
     * <dir>/mykey3F0A.crq and <dir>/mykey3F0A.bdr.
     */
    void generatePairFileNames(String label)
    {
        makeTempName();

        tempPKCS10FileName = dirName + File.separator + label + tempName + ".crq";
        tempPrivateKeyFileName = dirName + File.separator + label + tempName + ".bdr";
    }

    String getTempPKCS10FileName()
    {
        return tempPKCS10FileName;
    }

    String getTempPrivateKeyFileName()
    {
        return tempPrivateKeyFileName;
    }

    /**
     * Rewrites the whole .qer with the existing entries plus the new one.
     */
    void addLabel(String label) throws IOException
    {
        // The whole .qer is read into this list and then overwritten from it, so existing order is
        // kept and the new entry goes last; an entry already present is not checked for and is
        // written again.
        Vector labels = new Vector();
        FileReader fr = null;
        FileOutputStream qerFOS = null;
        PrintStream ps = null;

        try
        {
            File f = new File(reqFileName);
            //If file doesn't exist. Create it.
            if (f.exists() == true)
            {
                fr = new FileReader(f);
                BufferedReader inr = new BufferedReader(fr);
                String line;
                do
                {
                    line = inr.readLine();
                    // The final null from readLine ends the list and is not stored.
                    if (line != null)
                    {
                        labels.addElement(line);
                    }
                }
                while (line != null);

                inr.close();
            }

            // A missing .qer starts the list empty.
            labels.addElement(label + tempName);

            // Opening the stream truncates the file, so the read above must finish first or the
            // old entries would be lost.
            qerFOS = new FileOutputStream(f);
            ps = new PrintStream(qerFOS);

            for (int j = 0; j < labels.size(); j++)
            {
                ps.println(labels.elementAt(j));
            }

            ps.close();
        }
        catch (IOException e)
        {
            // The failure goes to the caller, and the finally block still closes the reader if it
            // came while reading.
            throw e;
        }
        finally
        {
            if (fr != null)
                fr.close();
        }
    }

    /**
     * Deletes the .crq and .bdr of every entry whose text minus its four-character suffix equals
     * label, so several requests under one label all go, while entries for other labels are kept
     * in order; failures are printed, not thrown.
     */
    void removeLabel(String label)
    {
        Vector labels = new Vector();
        String line;
        FileReader fr = null;
        FileOutputStream qerFOS = null;
        PrintStream ps = null;

        try
        {
            File qer = new File(reqFileName);
            if (qer.exists() == true)
            {
                fr = new FileReader(qer);
                BufferedReader inr = new BufferedReader(fr);
                String reqName = null;
                do
                {
                    line = inr.readLine();
                    if (line != null)
                    {
                        // Example: line "mykey3F0A" strips to "mykey", so label "mykey" matches it
                        // and label "mykey3" does not.
                        if (label.equals(line.substring(0, line.length() - 4)))
                        {
                            reqName = dirName + File.separator + line + ".crq";
                            String keyName = dirName + File.separator + line + ".bdr";
                            File req = new File(reqName);
                            File key = new File(keyName);
                            req.delete();
                            key.delete();
                        }
                        else
                        {
                            labels.addElement(line);
                        }
                    }
                }
                while (line != null);

                inr.close();

                // When nothing is left the list file is removed rather than left empty, the same
                // rule getTempReqKeyLabels follows.
                if (!labels.isEmpty())
                {
                    qerFOS = new FileOutputStream(qer);
                    ps = new PrintStream(qerFOS);

                    //Get all labels including main.
                    for (int j = 0; j < labels.size(); j++)
                    {
                        ps.println(labels.elementAt(j));
                    }

                    ps.close();
                }
                else
                {
                    qer.delete();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same as removeLabel but picks the entry by its zero-based line position; an index outside 0
     * to lines-1 deletes no files and rewrites the list unchanged.
     */
    void removeLabelAt(int index)
    {
        int position = 0;
        Vector labels = new Vector();
        String line;
        FileReader fr = null;
        FileOutputStream qerFOS = null;
        PrintStream ps = null;

        try
        {
            File qer = new File(reqFileName);
            if (qer.exists() == true)
            {
                fr = new FileReader(qer);
                BufferedReader inr = new BufferedReader(fr);
                String reqName = null;
                do
                {
                    line = inr.readLine();
                    if (line != null)
                    {
                        // position advances once per line read, so the first line is index 0.
                        if (index == position++)
                        {
                            reqName = dirName + File.separator + line + ".crq";
                            String keyName = dirName + File.separator + line + ".bdr";
                            File req = new File(reqName);
                            File key = new File(keyName);
                            req.delete();
                            key.delete();
                        }
                        else
                        {
                            labels.addElement(line);
                        }
                    }
                }
                while (line != null);

                inr.close();

                if (!labels.isEmpty())
                {
                    qerFOS = new FileOutputStream(qer);
                    ps = new PrintStream(qerFOS);

                    //Get all labels including main.
                    for (int j = 0; j < labels.size(); j++)
                    {
                        ps.println(labels.elementAt(j));
                    }

                    ps.close();
                }
                else
                {
                    qer.delete();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every pair file named in the list, skipping ones already gone, and then the list
     * file itself.
     */
    void removeReqFile()
    {
        String line;
        FileReader fr = null;

        File keyFile;
        File reqFile;
        File f = new File(reqFileName);

        try{
            if (f.exists() == true)
            {
                fr = new FileReader(f);
                BufferedReader inr = new BufferedReader(fr);
                String reqName = null;
                String keyName = null;
                do
                {
                    line = inr.readLine();
                    if (line != null)
                    {
                        reqName = dirName + File.separator + line + ".crq";
                        keyName = dirName + File.separator + line + ".bdr";
                        reqFile = new File(reqName);
                        keyFile = new File(keyName);
                        if (reqFile.exists() == true)
                            reqFile.delete();

                        if (keyFile.exists() == true)
                            keyFile.delete();
                    }
                }
                while (line != null);

                inr.close();

                f.delete();
            }
        }
        catch (IOException e)
        {
            // On a read failure the list file is still deleted, while pair files not yet reached
            // stay on disk.
            f.delete();
        }
    }

    /**
     * Returns the .crq path of the first surviving entry whose label, suffix stripped, equals
     * label, or null when none matches or the list is missing or has no complete pair; pruning
     * runs first, so an entry with only one file is never returned.
     */
    String getTempPKCS10FileName(String label)
    {
        String reqArray[] = null;
        String tempReq = null;

        reqArray = getTempReqKeyLabels();
        if (reqArray == null)
            return null;

        for (int i=0; i < reqArray.length; i++)
        {
            if ( label.equals(reqArray[i].substring(0, reqArray[i].length() - 4)) )
            {
                tempReq = dirName + File.separator + reqArray[i] + ".crq";
                break;
            }
        }

        return tempReq;
    }

    /**
     * Builds <dir>/<entry>.crq for each entry that has both files, in list order; null when there
     * is none.
     */
    String[] getTempPKCS10FileNames()
    {
        String tempPKCS10Array[] = null;
        String reqArray[] = null;

        reqArray = getTempReqKeyLabels();
        if (reqArray == null)
            return null;

        tempPKCS10Array = new String[reqArray.length];
        for (int i = 0; i < tempPKCS10Array.length; i++)
            tempPKCS10Array[i] = dirName + File.separator + reqArray[i] + ".crq";

        return tempPKCS10Array;
    }

    /**
     * The .bdr counterpart of getTempPKCS10FileNames, built from the same list order, so index i
     * in both arrays names the same pair when the files do not change between the calls.
     */
    String[] getTempPrivateKeyFileNames()
    {
        String tempKeyFileArray[] = null;
        String reqArray[] = null;

        reqArray = getTempReqKeyLabels();
        if (reqArray == null)
            return null;

        tempKeyFileArray = new String[reqArray.length];
        for (int i = 0; i < tempKeyFileArray.length; i++)
            tempKeyFileArray[i] = dirName + File.separator + reqArray[i] + ".bdr";

        return tempKeyFileArray;
    }

    /**
     * Returns labels with the four-character suffix removed; a label appears once per pair, so
     * "mykey3F0A" and "mykey91C2" both give "mykey".
     */
    String[] getReqKeyLabels()
    {
        String labelArray[] = null;
        String reqArray[] = null;

        reqArray = getTempReqKeyLabels();
        if(reqArray == null)
            return null;

        labelArray = new String[reqArray.length];
        for(int i=0; i < labelArray.length; i++)
        {
            labelArray[i] = reqArray[i].substring(0, reqArray[i].length() - 4);
        }

        return labelArray;
    }

    /**
     * Keeps an entry only when both its .crq and .bdr exist and rewrites the list with those
     * entries; for an entry with just one of the two files, that file is deleted. Returns the kept
     * entries in file order, or null when the list is missing, nothing is kept (the list is then
     * deleted) or any exception occurs.
     */
    private String[] getTempReqKeyLabels()
    {
        FileReader fr = null;
        Vector labels = new Vector();
        String[] tempPKCS10Labels = null;

        File req;
        File key;
        int j;
        File reqFile = new File(reqFileName);
        if (reqFile.exists() != true)
            return null;

        try
        {
            fr = new FileReader(reqFile);
            BufferedReader inr = new BufferedReader(fr);
            String reqName = null;
            String keyName = null;

            do
            {
                String line;
                line = inr.readLine();

                // A null line is end of file and the only way out of the loop.
                if (line == null)
                    break;

                reqName = dirName + File.separator + line + ".crq";
                keyName = dirName + File.separator + line + ".bdr";
                req = new File(reqName);
                key = new File(keyName);
                if ((req.exists() == true) && (key.exists() == true))
                {
                    labels.addElement(line);
                }
                else
                {
                    // At most one of the two can exist here, since both existing took the branch
                    // above; an entry with neither file is just dropped from the list.
                    if (req.exists() == true)
                        req.delete();
                    else if (key.exists() == true)
                        key.delete();
                }
            }
            while (true);

            inr.close();

            if (!labels.isEmpty())
            {
                tempPKCS10Labels = new String[labels.size()];
                // The kept entries are written back and copied into the result in one pass, so the
                // array order matches the new file.
                FileOutputStream reqFileOS = new FileOutputStream(reqFile);
                PrintStream ps = new PrintStream(reqFileOS);
                for (j = 0; j < labels.size(); j++)
                {
                    ps.println(labels.elementAt(j));
                    tempPKCS10Labels[j] = (String) labels.elementAt(j);
                }

                ps.close();
            }
            else
            {
                reqFile.delete(); //clean up the .qer if no pair is found
                return null;
            }

        }
        catch (Exception e)
        {
            return null;
        }

        return tempPKCS10Labels;
    }

    /**
     * Turns RANDOM_BYTES random bytes into upper-case hex, high nibble first, always four
     * characters.
     */
    private void makeTempName()
    {
        Random rand = new Random();
        byte bdata[] = new byte[RANDOM_BYTES];
        rand.nextBytes(bdata);

        StringBuffer buffer = new StringBuffer();
        for (int j = 0; j < bdata.length; j++)
        {
            // The shift runs before the mask, and the mask removes the sign bits a negative byte
            // brings; for example byte -6 (0xFA) gives 'F' here and 'A' on the next line, so each
            // byte yields exactly two digits.
            buffer.append("0123456789ABCDEF".charAt(bdata[j] >> 4 & 0xf));
            buffer.append("0123456789ABCDEF".charAt(bdata[j] & 0xf));
        }

        tempName = buffer.toString();
    }
}
