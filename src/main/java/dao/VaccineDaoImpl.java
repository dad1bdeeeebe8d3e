/*
 * Implements VaccineDao on the iBATIS DAO template. Each method passes its argument to a named
 * mapped statement in the Vaccine namespace, using the SQL map that the constructor's DaoManager
 * supplies.
 */
package dao;

import com.ibatis.dao.client.DaoManager;
import com.ibatis.dao.client.template.SqlMapDaoTemplate;

import java.sql.SQLException;
import java.util.List;

import model.Cache;
import model.VCUpdateData;

public class VaccineDaoImpl extends SqlMapDaoTemplate implements VaccineDao {

	public VaccineDaoImpl(DaoManager daoManager) {
		super(daoManager);
	}

	@Override
	public void insertVcInfo(VCUpdateData vcdata) {
		// Whatever insert returns is discarded.
		insert("Vaccine.insertVaccineInfo", vcdata); 
	}
	/*************************
	 * Cache정보를 조회한다. 
	 * @param parameter
	 * @return List<Cache>
	 *************************/
	@Override
	public List<Cache> selectCacheList(Object parameter) throws SQLException
	{
 		return getSqlMapExecutor().queryForList("Vaccine.selectCacheList", parameter);
	} 
}
