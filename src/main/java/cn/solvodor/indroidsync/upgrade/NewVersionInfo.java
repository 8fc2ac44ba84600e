/*
 * Holds the details of one available update (version code and name, file URL, an MD5 string and a
 * change log) as a plain mutable bean that callers fill through setters and read back through
 * getters.
 */
package cn.solvodor.indroidsync.upgrade;

public class NewVersionInfo
{

    public NewVersionInfo()
    {
    }       
    
    private String mVersionName;
    
    private String mFileUrl;
    
    private String mMd5;
    
    /**
     * Stays 0 until setVersionCode is called, since the constructor sets nothing.
     */
    private int mVersionCode;
    
    private String mChangeLog;
    
    public String getVersionName()
    {
        return mVersionName;
    }

    public void setVersionName(String pVersionName)
    {
        mVersionName = pVersionName;
    }

    public String getFileUrl()
    {
        return mFileUrl;
    }

    public void setFileUrl(String pFileUrl)
    {
        mFileUrl = pFileUrl;
    }

    public String getMd5()
    {
        return mMd5;
    }

    public void setMd5(String pMd5)
    {
        mMd5 = pMd5;
    }

    public int getVersionCode()
    {
        return mVersionCode;
    }

    public void setVersionCode(int pVersionCode)
    {
        mVersionCode = pVersionCode;
    }
    
    public String getChangeLog()
    {
        return mChangeLog;
    }
    
    public void setChangeLog(String pChangeLog)
    {
        mChangeLog = pChangeLog;
    }
    
    /**
     * Joins code, name, URL and MD5 with semicolons and leaves out the change log; unset strings
     * print as "null", so code 12 with only the name "1.2" set gives "12;1.2;null;null".
     */
    public String toString()
    {
       return mVersionCode + ";" + mVersionName + ";" + mFileUrl + ";" + mMd5;
    }
}
