/*
 * Declares two data-access calls: storing one VCUpdateData record and listing Cache rows for a
 * parameter.
 */
package dao;

import java.sql.SQLException;
import java.util.List;

import model.Cache;
import model.VCUpdateData;

public interface VaccineDao {

	//VC Update 정보 저장
	public void insertVcInfo(VCUpdateData vcdata);

	public List<Cache> selectCacheList(Object parameter) throws SQLException;

}
