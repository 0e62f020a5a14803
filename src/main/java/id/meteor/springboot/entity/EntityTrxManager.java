/*
 * The transaction managers the library works with, by name, each bound to its entity metadata as
 * a TrxManagerInfo. With one manager it is the default; with more, the default is named.
 */
package id.meteor.springboot.entity;

import id.meteor.springboot.info.TrxManagerInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Spring calls afterPropertiesSet once both setters have run; until then both built fields stay
 * null, so getTrxManagerInfos throws NullPointerException and getDefaultTrxManagerInfo returns
 * null.
 */
public class EntityTrxManager implements InitializingBean {

	private Map<String, PlatformTransactionManager> transactionManagers;
	private String defaultTrxManagerName;
	private Map<String, TrxManagerInfo> trxManagerInfos;
	private TrxManagerInfo defaultTrxManagerInfo;

	public void setTransactionManagers(Map<String, PlatformTransactionManager> transactionManagers) {
		this.transactionManagers = transactionManagers;
	}

	public void setDefaultTrxManagerName(String defaultTrxManagerName) {
		this.defaultTrxManagerName = defaultTrxManagerName;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// A null or empty map stops bean creation, because no default could be chosen.
		if (transactionManagers == null || transactionManagers.isEmpty()) {
			throw new Exception("transactionManagers is required");
		}
		// LinkedHashMap keeps the injected map's iteration order, and getTrxManagerInfos returns
		// the infos in that order.
		Map<String, TrxManagerInfo> infos = new LinkedHashMap<>();
		for (Map.Entry<String, PlatformTransactionManager> entry : transactionManagers.entrySet()) {
			infos.put(entry.getKey(), new TrxManagerInfo(entry.getKey(), entry.getValue()));
		}
		trxManagerInfos = Collections.unmodifiableMap(infos);
		// A null name picks the sole manager; otherwise the name must be a key. With managers a
		// and b and no name, get(null) finds nothing and startup fails with "Unknown default
		// transaction manager: null".
		if (defaultTrxManagerName == null && infos.size() == 1) {
			defaultTrxManagerInfo = infos.values().iterator().next();
		} else {
			defaultTrxManagerInfo = infos.get(defaultTrxManagerName);
			if (defaultTrxManagerInfo == null) {
				throw new Exception("Unknown default transaction manager: " + defaultTrxManagerName);
			}
		}
	}

	public Collection<TrxManagerInfo> getTrxManagerInfos() {
		// The returned values view cannot be modified.
		return trxManagerInfos.values();
	}

	public TrxManagerInfo getDefaultTrxManagerInfo() {
		return defaultTrxManagerInfo;
	}
}
