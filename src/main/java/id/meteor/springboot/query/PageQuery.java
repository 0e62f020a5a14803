/*
 * Builds and runs a paged HQL query from a caller-supplied query body and an AdminRequest's
 * filters, orders, page settings and load list. Setters fill the query text, group and order lists
 * and alias maps. execute then appends the request's filter tree through prepareFilter, which also
 * collects positional parameters. It assembles the GROUP BY and ORDER BY text and, inside the
 * callable passed to trxManagerInfo.transaction, may run a count query before the data query,
 * binding the same parameters as positions 1 to n to both. Rows go either to a PopulateSelect
 * callback or straight into the Page, which is then lazily loaded.
 */
package id.meteor.springboot.query;

import id.meteor.springboot.entity.EntityHelper;
import id.meteor.springboot.entity.EntitySessionCallable;
import id.meteor.springboot.info.EntityInfo;
import id.meteor.springboot.info.TrxManagerInfo;
import id.meteor.springboot.object.AdminRequest;
import id.meteor.springboot.object.Page;
import id.meteor.springboot.object.WhereFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.hibernate.Session;
import org.hibernate.query.Query;

public class PageQuery<T> {

    private final TrxManagerInfo trxManagerInfo;

    private final AdminRequest adminRequest;

    /**
     * Field names to load after the query, seeded from the request's loads and extended by
     * addLoadField; because this is a set, duplicates collapse.
     */
    private final Set<String> loadFields = new HashSet<>();

    private final String alias;

    /**
     * Holds the HQL text that follows the select list, as appended by setQuery. Each execute call
     * appends the filter group and its parameters here again, so execute runs once per instance.
     */
    private StringBuilder query = new StringBuilder();

    /**
     * Values for positional parameters, in the order their clauses were appended; element i is
     * bound as position i + 1.
     */
    private List<Object> parameters = new ArrayList<>();

    /**
     * Plain text substitutions applied to group paths, order paths and unreplaced filter paths.
     * The TreeMap applies them in ascending key order, so a later key can alter the result of an
     * earlier one.
     */
    private Map<String, String> replace = new TreeMap<>();

    private List<String> defaultOrders = new ArrayList<>();

    private List<String> groups = new ArrayList<>();

    /**
     * Keyed by the path segment before the first dot; such paths are rewritten to the replacement
     * alias instead of the root alias.
     */
    private Map<String, FieldReplace> replaceFields = new HashMap<>();

    /**
     * When non-empty, these items form the select list in place of the root alias.
     */
    private List<String> selectFields;

    private PopulateSelect<T> populateSelect;

    public PageQuery(TrxManagerInfo trxManagerInfo, AdminRequest adminRequest, String alias) {
        this.trxManagerInfo = trxManagerInfo;
        this.adminRequest = adminRequest;
        if (adminRequest.getLoads() != null) {
            loadFields.addAll(adminRequest.getLoads());
        }
        this.alias = alias;
    }

    public List<Object> getParameters() {
        return this.parameters;
    }

    /**
     * Appends rather than replaces, so repeated calls build the query body piece by piece.
     */
    public PageQuery<T> setQuery(String query) {
        this.query.append(query);
        return this;
    }

    /**
     * Used only when the request carries no orders; each call replaces any earlier defaults.
     */
    public PageQuery<T> setDefaultOrder(String... defaultOrders) {
        this.defaultOrders = Arrays.asList(defaultOrders);
        return this;
    }

    public PageQuery<T> setGroup(String... groups) {
        this.groups = Arrays.asList(groups);
        return this;
    }

    public PageQuery<T> addReplace(String field, String alias) {
        this.replace.put(field, alias);
        return this;
    }

    /**
     * Replaces the whole select list on each call.
     */
    public PageQuery<T> addSelect(String... alias) {
        this.selectFields = Arrays.asList(alias);
        return this;
    }

    /**
     * The entity info for clazz is looked up here, at the moment the replacement is registered.
     */
    public PageQuery<T> addFieldReplace(String field, Class<?> clazz, String alias) {
        replaceFields.put(field, new FieldReplace(field, clazz, alias));
        return this;
    }

    public PageQuery<T> addLoadField(String field) {
        loadFields.add(field);
        return this;
    }

    public PageQuery<T> setPopulateSelect(PopulateSelect<T> populateSelect) {
        this.populateSelect = populateSelect;
        return this;
    }

    @SuppressWarnings({"UseSpecificCatch", "BroadCatchBlock", "TooBroadCatch"})
    public Page<T> execute() {
        // The appended text starts with AND, so the query body must already be inside a WHERE
        // clause. Wrapping the filters in "(1=1 ...)" lets each child prefix its own logical
        // operator.
        if (adminRequest.getFilter() != null && !adminRequest.getFilter().isEmpty()) {
            final EntityInfo entityInfo = this.trxManagerInfo.getEntityInfo(this.adminRequest.getType());

            query.append(" AND ").append("(1=1 ");

            for (WhereFilter filter : this.adminRequest.getFilter()) {
                prepareFilter(filter, entityInfo);
            }
            query.append(")");
        }

        // Example: with alias "e", groups ["name", "dept.code"] and a field replace from "dept" to
        // alias "d", the loop builds "e.name,d.code,". The trailing comma is cut, giving " GROUP
        // BY e.name,d.code".
        String groupBy = "";
        if (!groups.isEmpty()) {
            for (String group : groups) {
                int dotidx = group.indexOf(".");
                if (dotidx != -1) {
                    FieldReplace fieldReplace = replaceFields.get(group.substring(0, dotidx));
                    if (fieldReplace != null) {
                        // String.replace swaps every occurrence of the prefix, not only the
                        // leading one.
                        groupBy += group.replace(fieldReplace.field + ".", fieldReplace.alias + ".") + ",";
                        continue;
                    }
                }
                groupBy += alias + "." + group + ",";
            }
            if (!groupBy.isEmpty()) {
                groupBy = groupBy.substring(0, groupBy.length() - 1);
                for (String key : replace.keySet()) {
                    groupBy = groupBy.replace(key, replace.get(key));
                }
                groupBy = " GROUP BY " + groupBy;
            }
        }

        List<String> orders = this.adminRequest.getOrder();
        if (orders == null || orders.isEmpty()) {
            orders = this.defaultOrders;
        }
        // The request's orders must name fields of the entity, as its filters do; the default
        // orders are the caller's own text.
        final boolean requested = orders != this.defaultOrders;

        String orderBy = "";
        if (!orders.isEmpty()) {
            for (String order : orders) {
                boolean asc = true;
                // A leading minus selects descending order: with alias "e", "-created" becomes
                // "e.created DESC".
                if (order.startsWith("-")) {
                    asc = false;
                    order = order.substring(1);
                }

                int dotidx = order.indexOf(".");
                if (dotidx != -1) {
                    FieldReplace fieldReplace = replaceFields.get(order.substring(0, dotidx));
                    if (fieldReplace != null) {
                        // The part after the dot is checked against the replaced entity, not the
                        // root entity.
                        if (requested) EntityHelper.fieldInfo(fieldReplace.entityInfo, order.substring(dotidx + 1));
                        orderBy += order.replace(fieldReplace.field + ".", fieldReplace.alias + ".") + (asc ? " ASC" : " DESC") + ",";
                        continue;
                    }
                }
                if (requested) EntityHelper.fieldInfo(this.trxManagerInfo.getEntityInfo(this.adminRequest.getType()), order);
                orderBy += alias + "." + order + (asc ? " ASC" : " DESC") + ",";
            }
            if (!orderBy.isEmpty()) {
                orderBy = orderBy.substring(0, orderBy.length() - 1);
                for (String key : replace.keySet()) {
                    orderBy = orderBy.replace(key, replace.get(key));
                }
                orderBy = " ORDER BY " + orderBy;
            }
        }

        final String fGroupBy = groupBy;
        final String fOrderBy = orderBy;

        return this.trxManagerInfo.transaction(new EntitySessionCallable<Page<T>>() {
            @Override
            @SuppressWarnings({"UnnecessaryBoxing", "BoxedValueEquality"})
            public Page<T> call(Session session) throws Exception {
                Long records;
                Query query;
                boolean isAll = false;
                Page<T> page;

                // Without page settings, Page.empty() supplies the index, size and count flag used
                // below.
                if (PageQuery.this.adminRequest.getPage() != null) {
                    isAll = Boolean.TRUE.equals(PageQuery.this.adminRequest.getPage().getAll());
                    page = Page.of(PageQuery.this.adminRequest.getPage().getIndex(), PageQuery.this.adminRequest.getPage().getSize());
                    page.setCount(PageQuery.this.adminRequest.getPage().getCount());
                } else {
                    page = Page.empty();
                }

                final String hql = PageQuery.this.query.toString();
                // Counting happens only for paged requests whose count flag is true; otherwise
                // records are not set here.
                if (!isAll && Boolean.TRUE.equals(page.getCount())) {
                    query = session.createQuery("select count(" + PageQuery.this.alias + ") " + hql + fGroupBy);
                    for (int i = 0; i < PageQuery.this.parameters.size(); i++) {
                        query.setParameter(i + 1, PageQuery.this.parameters.get(i));
                    }
                    // grouped, the count query gives a row a group, and the groups are the records
                    records = fGroupBy.isEmpty() ? (Long) query.getSingleResult() : (long) query.getResultList().size();
                    page.setRecords(records);
                    // With no records, the data query is skipped and the page is returned without
                    // data.
                    if (records == 0l) {
                        return page;
                    }
                }

                String fields = "";
                // The select list is the comma-joined selectFields, or else the root alias, so
                // that each row is the root entity.
                if (PageQuery.this.selectFields != null && !PageQuery.this.selectFields.isEmpty()) {
                    for (String subalias : PageQuery.this.selectFields) {
                        fields += subalias + ",";
                    }
                    fields = fields.substring(0, fields.length() - 1);
                } else {
                    fields = PageQuery.this.alias;
                }

                query = session.createQuery("select " + fields + " " + hql + fGroupBy + fOrderBy);

                for (int i = 0; i < PageQuery.this.parameters.size(); i++) {
                    query.setParameter(i + 1, PageQuery.this.parameters.get(i));
                }

                if (!isAll) {
                    // The page index is 1-based: index 3 with size 20 skips 40 rows and fetches up
                    // to 20.
                    query.setFirstResult((page.getIndex() - 1) * page.getSize());
                    query.setMaxResults(page.getSize());
                } else {
                    // An all request fetches every row and clears the paging fields, so the page
                    // carries only its data and the all flag.
                    page.setIndex(null);
                    page.setSize(null);
                    page.setRecords(null);
                    page.setTotal(null);
                    page.setCount(null);
                    page.setAll(isAll);
                }

                if (PageQuery.this.populateSelect != null) {
                    List<T> data = new ArrayList<>();
                    // With a callback, rows are read as Object arrays. Each row is taken from the
                    // front of the result list and converted with the load field names.
                    List<Object[]> items = query.getResultList();
                    if (items != null) {
                        String[] fieldsTobeLoad = PageQuery.this.loadFields.toArray(new String[0]);
                        while (!items.isEmpty()) {
                            Object[] item = items.remove(0);
                            T t = PageQuery.this.populateSelect.onItems(item, fieldsTobeLoad);
                            data.add(t);
                        }
                    }
                    page.setData(data);
                } else {
                    List<T> data = query.getResultList();
                    page.setData(data);
                    // Without a callback, rows go into the page as they are, and the root entity's
                    // info then loads the requested lazy fields across the whole page.
                    PageQuery.this.trxManagerInfo.getEntityInfo(PageQuery.this.adminRequest.getType()).loadLazy(page, new ArrayList<>(PageQuery.this.loadFields));
                }
                return page;
            }

        });
    }

    /**
     * Recurses through the filter tree. A filter with children becomes its logical operator
     * followed by a "(1=1" group holding the children. A leaf becomes one condition from
     * EntityHelper.condition.
     */
    private void prepareFilter(WhereFilter filter, EntityInfo entityInfo) {
        if ((filter.getFilter() != null) && !filter.getFilter().isEmpty()) {
            query.append(" ").append(filter.getLogical()).append("(1=1");
            for (WhereFilter child : filter.getFilter()) {
                prepareFilter(child, entityInfo);
            }
            query.append(")");
            return;
        }

        // A leaf whose first path segment has a field replace uses that replacement's alias and
        // entity; the replace map is not applied on that branch.
        int dotidx = filter.getField().indexOf(".");
        if (dotidx != -1) {
            FieldReplace fieldReplace = replaceFields.get(filter.getField().substring(0, dotidx));
            if (fieldReplace != null) {
                String qlField = fieldReplace.alias + filter.getField().substring(dotidx);
                String field = filter.getField().substring(dotidx + 1);

                // Passing parameters.size() + 1 keeps positional numbering continuous across
                // leaves. Element 0 is the clause text; elements 1 and 2 are values, and the
                // second is added only when the first is non-null.
                Object[] conditions = EntityHelper.condition(parameters.size() + 1, fieldReplace.entityInfo, qlField, filter.getCondition(), filter.getLogical(), field, filter.getValue());
                query.append(conditions[0]);
                if (conditions[1] != null) {
                    parameters.add(conditions[1]);
                    if (conditions[2] != null) {
                        parameters.add(conditions[2]);
                    }
                }
                return;
            }
        }

        // Example: alias "e" and field "dept.name" with no matching field replace give
        // "e.dept.name", and then each replace key is substituted in it.
        String qlField = alias + "." + filter.getField();

        for (String key : replace.keySet()) {
            qlField = qlField.replace(key, replace.get(key));
        }

        String field = filter.getField();

        Object[] conditions = EntityHelper.condition(parameters.size() + 1, entityInfo, qlField, filter.getCondition(), filter.getLogical(), field, filter.getValue());
        query.append(conditions[0]);
        if (conditions[1] != null) {
            parameters.add(conditions[1]);
            if (conditions[2] != null) {
                parameters.add(conditions[2]);
            }
        }
    }

    /**
     * Turns one selected row into a result item, given the names of the fields to load.
     */
    public interface PopulateSelect<T> {

        T onItems(Object[] items, String[] fieldNames);

    }

    /**
     * Holds a path prefix, the alias it maps to and that entity's info. These are used to rewrite
     * group, order and filter paths and to check order and filter fields.
     */
    private class FieldReplace {

        private String alias;

        private String field;

        private EntityInfo entityInfo;

        private FieldReplace(String field, Class<?> clazz, String alias) {
            this.field = field;
            this.entityInfo = PageQuery.this.trxManagerInfo.getEntityInfo(clazz);
            this.alias = alias;
        }

    }
}
