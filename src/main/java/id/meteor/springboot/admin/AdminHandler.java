/*
 * Contract for an admin service: it resolves transaction managers and their entities by name, runs
 * an AdminAction against one entity with a request, exposes named grids, and describes entities
 * through info.
 */
package id.meteor.springboot.admin;

import id.meteor.springboot.info.EntityInfo;
import id.meteor.springboot.info.TrxManagerInfo;
import id.meteor.springboot.mapper.DataMapper;
import id.meteor.springboot.object.AdminRequest;
import id.meteor.springboot.object.Grid;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface AdminHandler {
	DataMapper getDataMapper();
	TrxManagerInfo getDefaultTrxManagerInfo();
	TrxManagerInfo getTrxManagerInfo(String name);
	Set<String> trxManagerInfoNames();
	/**
	 * Looks up an entity by its admin name within the given manager.
	 */
	EntityInfo getEntityInfo(TrxManagerInfo trxManagerInfo, String adminName);
	Set<String> entityInfoAdminNames(TrxManagerInfo trxManagerInfo);
	<T> T execute(AdminAction action, EntityInfo entityInfo, AdminRequest adminRequest) throws Exception;
	Grid getGrid(String name);
	Set<String> gridNames();
	Map<String, List<AdminEntity>> info(String manager, String entity);
}
