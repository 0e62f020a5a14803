/*
 * Who is doing the current work; put in the RequestContext under CONTEXT_ATTRIBUTE, it is written
 * into the createdBy and updatedBy fields of EntityAudit entities.
 */
package id.meteor.springboot.audit;

public class AuditInfo {

	public static final String CONTEXT_ATTRIBUTE = AuditInfo.class.getName();

	private String auditor;

	public AuditInfo(String auditor) {
		this.auditor = auditor;
	}

	public String getAuditor() {
		return auditor;
	}

	public void setAuditor(String auditor) {
		this.auditor = auditor;
	}
}
