/*
 * Lazily builds one shared iBATIS DaoManager on the first getDao call, from the classpath dao.xml
 * plus database properties loaded through JasyptUtility, then hands out the DAO registered for a
 * class. Failures are logged and yield null.
 */
package service;

import com.ibatis.common.resources.Resources;
import com.ibatis.dao.client.Dao;
import com.ibatis.dao.client.DaoManager;
import com.ibatis.dao.client.DaoManagerBuilder;

import common.CommonUtility;
import common.JasyptUtility;

import java.io.File;
import java.io.IOException;
import java.io.Reader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DaoService
{
	private static final Log logger = LogFactory.getLog( DaoService.class );
	private static final String resource = "dao/sqlmaps/dao.xml";//자원파일 XML을 읽어서 세팅함
	/**
	 * If DBPROPERTIES_PATH is unset, the lookup returns null and the concatenated path begins with
	 * the text null.
	 */
	public static final String DB_PROPERTIES_PATH =
			System.getenv().get("DBPROPERTIES_PATH") + File.separatorChar + "db.properties";
    //Dao는 sqlMap 맵퍼를 가져오기위해 사용하며 DaoManager는 Dao를 가져오기위해 사용됩니다.
    private static DaoManager	daoManager		= null;
    
    public static Dao getDao( Class<?> clazz )
    {
    	// Remains null when any step throws, so callers get null instead of an exception.
    	Dao dao = null;
        Reader reader = null;
        try
        {
        	//XML파일 로드해서 DB설정값들을 읽어옵니다.
        	if( daoManager == null )
        	{
        		reader = Resources.getResourceAsReader( resource );
        		daoManager = DaoManagerBuilder.buildDaoManager( reader, JasyptUtility.getDbPropertis( DB_PROPERTIES_PATH ) );
        	}
        	//daoManager로  특정 클래스에 대한 dao정보를 가져옵니다.
        	dao = daoManager.getDao( clazz );
        }
        catch ( Exception e )
        {
        	// A failed build leaves daoManager null, so the next call retries it.
        	logger.error( CommonUtility.getPrintStacTraceString( e ) );
        }
        // Reader is only opened on the first build; the builder has already consumed it here.
        if( reader != null )
        {
        	try
			{
        		//닫아줍니다.
				reader.close();
			}
        	catch ( IOException e )
			{
				logger.error( CommonUtility.getPrintStacTraceString( e ) );
			}
        }
        
        return dao;
    }
}
