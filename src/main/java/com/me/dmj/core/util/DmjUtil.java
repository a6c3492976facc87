/*
 * Collects static helpers used across the server: building and running data-store queries, turning
 * result rows into JSON arrays, building aggregate SQL columns, formatting JSON, log text,
 * durations and product links, and resolving the server's HTTPS address. Most methods are
 * stateless, but the Gson printer, JSON parser, NAT model and cached URL live on the single
 * instance returned by getInstance, so static methods reach that state through it.
 * getServerHttpsUrl builds its URL from getNatModel and caches both, and resetNatModel clears both
 * so the next call rebuilds them from current settings.
 */
package com.me.dmj.core.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.DMSecurityLogger;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.dmj.core.NatModel;
import com.me.dmj.core.factory.DmFactoryKeys;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.factory.DmSingletonIndicator;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DmjUtil extends SyMUtil implements DmSingletonIndicator {
    /**
     * Runtime class of an unmodifiable wrapper around an ArrayList, captured once so
     * isUnmodifiableCollection can compare classes exactly; wrappers of other collection types may
     * have a different class and will not match.
     */
    private final Class<?> unmodifiableListClazz = Collections.unmodifiableList(new ArrayList()).getClass();
    /**
     * Created lazily by getPrettyGson and then reused for every getPrettyJson call on the
     * singleton.
     */
    private Gson gson = null;
    /**
     * Created lazily by getJsonParser and reused like the Gson printer above.
     */
    private JsonParser jsonParseForGson;
    public static final int ORG_LEVEL = 1;
    public static final int SERVICE_LEVEL = 2;
    /**
     * Cached by getNatModel and cleared by resetNatModel; null means it is not built yet or
     * building it failed.
     */
    private NatModel natModel = null;
    /**
     * Cached server URL built by getServerHttpsUrl from the NAT model.
     */
    private StringBuilder rUrl = null;

    public final List<String> ignoreParams = Arrays.asList("limit", "offset", "skip-token", "service", "subrequest");

    /**
     * Protected so that instances come from DmFactoryProvider, which makes this a singleton; the
     * instance fields depend on that single copy.
     */
    protected DmjUtil() {
    }

    /**
     * Every static method that touches instance state calls this, so all of them share the one
     * cached NAT model, URL and Gson printer.
     */
    public static DmjUtil getInstance() {
        return DmFactoryProvider.getSingletonInstance(DmjUtil.class);
    }

    /**
     * Joins CustomerInfo to TaskToCustomerRel to TaskDetails, filters by both customer id and task
     * type, and returns the first matching TASK_ID; -1 comes back when no row matches.
     */
    public static Long getSchedulerCustomizedTask(Long customerId, int operationTaskType)throws Exception {
        Long taskId = -1L;
        SelectQuery selectQuery= new SelectQueryImpl(Table.getTable("CustomerInfo"));
        selectQuery.addJoin(new Join("CustomerInfo", "TaskToCustomerRel", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, 2));
        selectQuery.addJoin(new Join("TaskToCustomerRel", "TaskDetails", new String[] { "TASK_ID" }, new String[] { "TASK_ID" }, 2));
        Criteria taskCri = new Criteria(new Column("TaskDetails", "TYPE"), operationTaskType, 0);
        Criteria custCri = new Criteria(new Column("CustomerInfo", "CUSTOMER_ID"), customerId, 0);
        selectQuery.addSelectColumn(Column.getColumn("TaskToCustomerRel", "CUSTOMER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("TaskToCustomerRel", "TASK_ID"));
        selectQuery.setCriteria(custCri.and(taskCri));
        // getPersistenceLite is inherited; a null or empty result leaves taskId at its -1 default.
        DataObject dataObject = getPersistenceLite().get(selectQuery);
        if(dataObject != null && !dataObject.isEmpty()){
            taskId = (Long) dataObject.getFirstValue("TaskToCustomerRel","TASK_ID");
        }
        return taskId;
    }
    
    /**
     * Null or empty input is rejected before any matching, so the pattern never sees null.
     */
    public static boolean isValidEmail(String email) {
        if (!isStringEmpty(email)) {
            Pattern pt = Pattern.compile("^([\\w-\\$\\+\\'\\!\\#\\%\\*\\/\\=\\?\\^\\_\\.\\{\\|\\}\\~]+(?:\\.[\\w-\\$\\+]+)*)@((?:[\\w-]+\\.)*\\w[\\w-]{0,66})\\.([a-z]{2,12}(?:\\.[a-z]{2})?)$");
            // The address is lowercased first, so an upper-case domain suffix such as ".COM" still
            // satisfies the lower-case letter class; the pattern is compiled again on every call.
            Matcher match = pt.matcher(email.toLowerCase());
            if (match.matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts through the string form, so an Integer or Long 42 gives 42, while a Double 5.0
     * becomes "5.0" and Integer.valueOf throws NumberFormatException; null or empty gives null.
     */
    public static Integer getIntVal(Object val) {
        String strVal = val == null ? null : String.valueOf(val);
        if (!isStringEmpty(strVal)) {
            return Integer.valueOf(strVal);
        }
        return null;
    }
    
    /**
     * Runs the query on the caller's connection and wraps the rows in a writable DataObject; only
     * the DataSet is closed here, the connection stays open for the caller to manage.
     */
    public static DataObject execSelectQuery(Connection connection, SelectQuery selectQuery,String selectQueryStr, Logger logger) throws SQLException, DataAccessException {
        DataSet dataSet     = null;
        DataObject dObj = null;
        try {
            dataSet     = RelationalAPI.getInstance().executeQuery(selectQuery, connection,selectQueryStr);
            dObj = new WritableDataObject(dataSet);
        } catch (Exception e) {
            logger.log(Level.SEVERE, null, e);
            // Logs, then rethrows the same exception so the caller still sees the failure; the
            // finally block closes the DataSet either way.
            throw e;
        } finally {
            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, null, ex);
                } 
            }
        }
        return dObj;
    }

    /**
     * Be aware of the order in which sql is formed.
     */
    @Deprecated
    public static JSONArray executeSelectQuery(Connection connection, String selectQuery, List columns) throws Exception {
        // Starts as an empty array, but on failure the exception is rethrown, so an empty result
        // here means the query returned no rows.
        DataSet dataSet = null;
        JSONArray dsJSArray = new JSONArray();
        try {
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            // Values are read by each column's alias, so the list must name the aliases that the
            // SQL text actually produces.
            dsJSArray = convertDataSetToJSONArray(dataSet, columns);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "exception executing {0}", selectQuery);
            logger.log(Level.SEVERE, null, ex);
            throw ex;
        } finally {
            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, null, ex);
                }
            }
        }
        return dsJSArray;
    }

    @Deprecated
    public static JSONArray executeSelectQuery(Connection connection, SelectQuery selectQuery) throws Exception {
        // Renders the query to SQL and reuses the string version, passing the query's own select
        // columns as the aliases to read.
        RelationalAPI relationAPI = RelationalAPI.getInstance();
        return executeSelectQuery(connection, relationAPI.getSelectSQL(selectQuery), selectQuery.getSelectColumns());
    }

    @Deprecated
    public static JSONArray executeSelectQuery(SelectQuery selectQuery) {
        DataSet dataSet  = null;
        Connection connection =null;
        JSONArray dsJSArray = new JSONArray();
        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataSet     = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            dsJSArray = convertDataSetToJSONArray(dataSet,selectQuery.getSelectColumns());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in executeSelectQuery",ex);
        } finally {
            // Closes both the connection and the DataSet, whether or not the query succeeded.
            CustomGroupUtil.closeConnection(connection, dataSet);
        }
        return dsJSArray;        
    }
    
    /**
     * Same flow as the swallowing executeSelectQuery above, but returns org.json types instead of
     * json-simple ones.
     */
    public static org.json.JSONArray executeDmSelectQuery(SelectQuery selectQuery) {
        DataSet dataSet  = null;
        Connection connection =null;
        org.json.JSONArray dsJSArray = new org.json.JSONArray();
        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataSet     = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            dsJSArray = convertDataSetToJSArray(dataSet,selectQuery.getSelectColumns());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in executeSelectQuery",ex);
        } finally {
            CustomGroupUtil.closeConnection(connection, dataSet);
        }
        return dsJSArray;        
    }

    /**
     * Builds one JSON object per row, keyed by column alias; walks the DataSet forward, so it can
     * be read only once.
     */
    protected static JSONArray convertDataSetToJSONArray(DataSet dataSet, List columns) throws SQLException {
        JSONArray dsJSArray = new JSONArray();
        while (dataSet.next()) {
            JSONObject jsObject = new JSONObject();
            for (int i = 0; i < columns.size(); i++) {
                Column column = (Column) columns.get(i);
                try{
                    // A null value for the exact alias leaves the key out of the object instead of
                    // storing null.
                    if (dataSet.getValue(column.getColumnAlias()) != null) {
                        jsObject.put(column.getColumnAlias(), dataSet.getValue(column.getColumnAlias()));
                    }
                }catch(Exception ex){
                    try{
                        jsObject.put(column.getColumnAlias(), dataSet.getValue(column.getColumnAlias().toLowerCase()));
                    }catch(Exception ex2){
                        try{
                            jsObject.put(column.getColumnAlias(), dataSet.getValue(column.getColumnAlias().toUpperCase()));
                        }catch(Exception ex3){
                            logger.log(Level.FINE,"could not get value from dataset for : {0}",column);
                        }
                    }
                }
            }
            dsJSArray.add(jsObject);
        }
        return dsJSArray;
    }
    
    /**
     * Same lookup and fallback order as convertDataSetToJSONArray, but fills org.json objects and
     * arrays.
     */
    protected static org.json.JSONArray convertDataSetToJSArray(DataSet dataSet, List columns) throws SQLException {
        org.json.JSONArray dsJSArray = new org.json.JSONArray();
        while (dataSet.next()) {
            org.json.JSONObject jsObject = new org.json.JSONObject();
            for (int i = 0; i < columns.size(); i++) {
                Column column = (Column) columns.get(i);
                try{
                    if (dataSet.getValue(column.getColumnAlias()) != null) {
                        jsObject.put(column.getColumnAlias(), dataSet.getValue(column.getColumnAlias()));             
                    }
                }catch(Exception ex){
                    try{
                        jsObject.put(column.getColumnAlias(), dataSet.getValue(column.getColumnAlias().toLowerCase()));
                    }catch(Exception ex2){
                        try{
                            jsObject.put(column.getColumnAlias(), dataSet.getValue(column.getColumnAlias().toUpperCase()));
                        }catch(Exception ex3){
                            logger.log(Level.FINE,"could not get value from dataset for : {0}",column);
                        }
                    }
                }
            }
            dsJSArray.put(jsObject);
        }
        return dsJSArray;
    }

    /**
     * Grouping by CUSTOMER_ID of CustomerInfo, for per-customer aggregate queries.
     */
    public static GroupByClause getCustomerGroupClause(){
        ArrayList groupByColumnsList = new ArrayList();
        groupByColumnsList.add(new Column("CustomerInfo", "CUSTOMER_ID"));
        return new GroupByClause(groupByColumnsList);
    }


    /**
     * Wraps the expression as COUNT(DISTINCT expression), typed and aliased by the caller.
     */
    public static Column getDistinctCountCaseExpressionColumn(CaseExpression expression, int datatype, String columnAlias) {
        Column selectDistinctColumn = Column.createFunction("DISTINCT", new Object[]{expression});
        Column selectColumn = Column.createFunction("COUNT", new Object[]{selectDistinctColumn});
        selectColumn.setType(datatype);
        selectColumn.setColumnAlias(columnAlias);
        return selectColumn;
    }

    /**
     * Produces DISTINCT(column) with the given type and alias, for selecting distinct values
     * rather than counting them.
     */
    public static Column getDistinctColumn(Column column, int datatype, String columnAlias) {
        Column selectDistinctColumn = Column.createFunction("DISTINCT", new Object[]{column});
        selectDistinctColumn.setType(datatype);
        selectDistinctColumn.setColumnAlias(columnAlias);
        return selectDistinctColumn;
    }


    public static Column getMinCaseExpressionColumn(CaseExpression expression, int datatype, String columnAlias) {
        Column selectColumn = Column.createFunction("MIN", new Object[]{expression});
        selectColumn.setType(datatype);
        selectColumn.setColumnAlias(columnAlias);
        return selectColumn;
    }
    
    /**
     * Produces COUNT(expression); the one-argument overload below fixes the type to INTEGER and
     * reuses the expression's alias.
     */
    public static Column getCountCaseExpressionColumn(CaseExpression expression, int datatype, String columnAlias) {
        Column selectColumn = Column.createFunction("COUNT", new Object[]{expression});
        selectColumn.setType(datatype);
        selectColumn.setColumnAlias(columnAlias);
        return selectColumn;
    }

    public static Column getCountCaseExpressionColumn(CaseExpression expression) {
        return getCountCaseExpressionColumn(expression,Types.INTEGER,expression.getColumnAlias());
    }

    public static Column getCountOfColumn(Column column, String colAlias) {
        Column countCol = Column.createFunction("COUNT", new Object[]{column});
        countCol.setType(Types.INTEGER);
        countCol.setColumnAlias(colAlias);
        return countCol;
    }
    
    /**
     * When the column has no alias the count alias is the column name plus "count", so RESOURCE_ID
     * becomes RESOURCE_IDcount.
     */
    public static Column getCountOfColumn(Column column) {
        String colAlias = column.getColumnAlias();
        if(isStringEmpty(colAlias)){
            colAlias = column.getColumnName()+"count";
        }
        return getCountOfColumn(column, colAlias);
    }
    
    public static Column getCountOfColumn(String tableName, String columnName, String columnAlias) {
        return getCountOfColumn(new Column(tableName, columnName), columnAlias);
    }
    
    /**
     * Builds MAX(table.column) through the Column-based overload with the given alias and result
     * type.
     */
    public static Column getMaxOfColumn(String tableName, String columnName, String alias, int maxDataType) {
        return getMaxOfColumn(new Column(tableName, columnName), alias, maxDataType);
    }
    
    public static Column getMaxOfColumn(Column column, String alias, int maxDataType) {
        Column maxCol = Column.createFunction("MAX", new Object[]{column});
        maxCol.setType(maxDataType);
        maxCol.setColumnAlias(alias);
        return maxCol;
    }
    
    /**
     * Builds MIN(table.column) directly, the counterpart of getMaxOfColumn for a table and column
     * name.
     */
    public static Column getMinOfColumn(String tableName, String columnName, String alias, int minDataType) {
        Column minCol = Column.createFunction("MIN", new Object[]{new Column(tableName, columnName)});
        minCol.setType(minDataType);
        minCol.setColumnAlias(alias);
        return minCol;
    }
    
    public static Column getAvgCaseExpressionColumn(CaseExpression expression, int datatype, String columnAlias) {
        Column selectColumn = Column.createFunction("AVG", new Object[]{expression});
        selectColumn.setType(datatype);
        selectColumn.setColumnAlias(columnAlias);
        return selectColumn;
    }

    public static Column getMaxCaseExpressionColumn(CaseExpression expression, int datatype, String columnAlias) {
        Column selectColumn = Column.createFunction("MAX", new Object[]{expression});
        selectColumn.setType(datatype);
        selectColumn.setColumnAlias(columnAlias);
        return selectColumn;
    }
    
    /**
     * The standard-deviation function name depends on the active database: STDEV when it is mssql,
     * in any letter case, and stddev_pop otherwise, including when the name is null.
     */
    public static Column getSDCaseExpressionColumn(CaseExpression expression, int datatype, String columnAlias) {
        String activedb = DBUtil.getActiveDBName();
        String sdFunctionName = "stddev_pop"; //No i18n
        if (activedb != null && activedb.equalsIgnoreCase("mssql")) { //No i18n
            sdFunctionName = "STDEV"; //No i18n
        }
        Column selectColumn = Column.createFunction(sdFunctionName, new Object[]{expression});
        selectColumn.setType(datatype);
        selectColumn.setColumnAlias(columnAlias);
        return selectColumn;
    }

    /**
     * Returns COUNT(DISTINCT column) typed INTEGER and aliased with the input column's alias; the
     * Long variant below differs only in using BIGINT.
     */
    public static Column getDistinctIntegerCountCaseExpressionColumn(Column distCountCol) {
        Column selectDistinctColumn = Column.createFunction("DISTINCT", new Object[]{distCountCol});
        Column selectColumn = Column.createFunction("COUNT", new Object[]{selectDistinctColumn});
        selectColumn.setType(Types.INTEGER);
        selectColumn.setColumnAlias(distCountCol.getColumnAlias());
        return selectColumn;
    }

    public static Column getDistinctLongCountCaseExpressionColumn(Column distCountCol) {
        Column selectDistinctColumn = Column.createFunction("DISTINCT", new Object[]{distCountCol});
        Column selectColumn = Column.createFunction("COUNT", new Object[]{selectDistinctColumn});
        selectColumn.setType(Types.BIGINT);
        selectColumn.setColumnAlias(distCountCol.getColumnAlias());
        return selectColumn;
    }

    /**
     * Returns STRING_AGG(DISTINCT expression, ';'), so the distinct values come back as one
     * semicolon-separated VARCHAR under the expression's alias.
     */
    public static Column getDistinctStringArrayCaseExpressionColumn(CaseExpression expression) {
        Column selectDistinctColumn = Column.createFunction("DISTINCT", new Object[]{expression});
        Column selectArrayColumn = Column.createFunction("STRING_AGG", new Object[]{selectDistinctColumn, ";"});
        selectArrayColumn.setType(Types.VARCHAR);
        selectArrayColumn.setColumnAlias(expression.getColumnAlias());
        return selectArrayColumn;
    }
    
    /**
     * Looks for an admin in a fixed order: the user described as Product Admin, then Super Admin,
     * then the first Administrator-role user not named dummy; null when none is found or the role
     * lookup fails.
     */
    public static Long getAdminUserId(){
    	try{
		try{
			Object aaaUserID = DBUtil.getValueFromDB("AaaUser", "DESCRIPTION", "Product Admin", "USER_ID");
			if (aaaUserID != null) {
			    return (Long) aaaUserID;
			}
			aaaUserID = DBUtil.getValueFromDB("AaaUser", "DESCRIPTION", "Super Admin", "USER_ID");
			if (aaaUserID != null) {
			    return (Long) aaaUserID;
			}
		}catch(Exception ex){
			// A failing description lookup is only logged at FINEST and falls through to the
			// role-based search.
			logger.log(Level.FINEST,"no super admin user found");
		}
		ArrayList<Hashtable> usersList=DMUserHandler.getUserListForRole("Administrator");
		for(Hashtable userInfo : usersList){
			// The comparison ignores case, so DUMMY or Dummy is skipped too.
			if(!((String)userInfo.get("NAME")).equalsIgnoreCase("dummy")){
				return (Long)userInfo.get("USER_ID");
			}
		}
	}catch(Exception e){
		logger.log(Level.SEVERE, "Exception in fetching admin user", e);
	}
	return null;
    }

    /**
     * Copies each key and value as-is; keys are cast to String, so a non-string key throws
     * ClassCastException, and Properties.get does not include defaults.
     */
    public static org.json.JSONObject convertPropertiesToJSONObject(Properties props) throws JSONException {
        org.json.JSONObject jsonObject = new org.json.JSONObject();
        Set keys = props.keySet();
        for (Iterator itr = keys.iterator(); itr.hasNext();) {
            String key = (String) itr.next();
            Object value = props.get(key);
            jsonObject.put(key, value);
        }
        return jsonObject;
    }

    /**
     * Copies the JSON object's top-level keys into a raw HashMap; nested objects and arrays are
     * stored as the same JSON values, not converted.
     */
    public static HashMap convertJsonToHashMap(org.json.JSONObject jsonObject) throws JSONException {
        HashMap prop = new HashMap();
        for (Iterator iterator = jsonObject.keys(); iterator.hasNext();) {
            String key = iterator.next().toString();
            Object value = jsonObject.get(key);
            prop.put(key, value);
        }
        return prop;
    }
    
    /**
     * A null base lets callers fold criteria in a loop starting from null; the first criterion
     * becomes the base and later ones are ANDed onto it.
     */
    public static Criteria andCriteria(Criteria baseCriteria, Criteria newCriteria){
        baseCriteria = baseCriteria == null ? newCriteria : baseCriteria.and(newCriteria);
        return baseCriteria;
    }

    /**
     * Same null-seeded folding as andCriteria, but joined with OR.
     */
    public static Criteria orCriteria(Criteria baseCriteria, Criteria newCriteria){
        baseCriteria = baseCriteria == null ? newCriteria : baseCriteria.or(newCriteria);
        return baseCriteria;
    }
    
    /**
     * Keeps only ids the current login may access, preserving the input order and any duplicates;
     * a null input list throws NullPointerException in the loop.
     */
    public static List<Long> getValidCustomerIds(List<Long> customerIds) throws Exception{
        ArrayList<Long> actualCustomerIds = new ArrayList<>();
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        ArrayList<Long> userCustomerIds = CustomerInfoUtil.getInstance().getCustomerIDsForLogIn(loginID);
        for(Long customerId : customerIds){
            if(userCustomerIds.contains(customerId)){
                actualCustomerIds.add(customerId);
            }
        }
        return actualCustomerIds;
    }

    /**
     * Always copies both lists into a new ArrayList, current items first; neither argument may be
     * null.
     */
    public static <V> List<V> concatTwoNonNullLists(List<V> curSingletonClasses, List<V> superSingletonClasses) {
        ArrayList<V> arrayList = new ArrayList<>();
        arrayList.addAll(curSingletonClasses);
        arrayList.addAll(superSingletonClasses);
        return arrayList;
    }
    /**
     * 
     * @param curSingletonClasses - added first
     * @param superSingletonClasses - added after the current ones
     * @return {@code List<V>}
     */
    public static <V> List<V> concatLists(List<V> curSingletonClasses, List<V> superSingletonClasses) {
        // When only one list is null the other is returned as-is rather than copied, so later
        // changes to the result also change that argument.
        if(curSingletonClasses == null && superSingletonClasses == null){
            return null;
        }
        if(curSingletonClasses == null){
            return superSingletonClasses;
        }
        if(superSingletonClasses == null){
            return curSingletonClasses;
        }
        return concatTwoNonNullLists(curSingletonClasses, superSingletonClasses);
    }
    
    /**
     * Applies MessageFormat, so "id {0}" with 7 gives "id 7"; a malformed pattern is logged and
     * the unformatted text is returned, and null stays null.
     */
    public static String getErrLogMsgWithArgs(String s, Object... args){
    	if(s!=null){
    		try {
    			s = MessageFormat.format(s, args);
    		} catch (Exception e) {
    			logger.log(Level.SEVERE, null,e);
    		}
    	}
    	return s;
    }
    
	/**
	 * True only when the object holds at least one row of the named table; any exception from the
	 * checks is logged and treated as false.
	 */
	public static boolean isDataObjectValid(DataObject dataObject, String tableName) {
        try {
            if (dataObject != null && !dataObject.isEmpty()) {
                if(dataObject.containsTable(tableName) && dataObject.size(tableName)>0){
                    return true;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return false;
    }
	
	private JsonParser getJsonParser(){
        if(jsonParseForGson == null){
            jsonParseForGson = new JsonParser();
        }
        return jsonParseForGson;
    }
    
    /**
     * Pretty printing keeps null members and leaves characters such as less-than and ampersand
     * unescaped.
     */
    private Gson getPrettyGson(){
        if(gson == null){
            gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeNulls().create();
        }
        return gson;
    }
    
    /**
     * Reparses the text and prints it with indentation; text that is not valid JSON makes the
     * parser throw, and null or empty input is returned unchanged.
     */
    public static String getPrettyJson(String uglyJGSONStr){
        if(!isStringEmpty(uglyJGSONStr)){
        	
        	return getInstance().getPrettyGson().toJson(getInstance().getJsonParser().parse(uglyJGSONStr));
        }
        return uglyJGSONStr;
    }
    
    public static String getPrettyJSON(String uglyJGSONStr) {
        if(!isStringEmpty(uglyJGSONStr)){
            return getPrettyJson(uglyJGSONStr);
        }
        return uglyJGSONStr;
    }
    
    /**
     * Null gives the string "null" from String.valueOf rather than null; the other typed overloads
     * below behave the same.
     */
    public static String getPrettyJSON(org.json.JSONObject uglyJGSON) {
        if(uglyJGSON != null){
        	return getPrettyJSON(uglyJGSON.toString());
        }
        return  String.valueOf(uglyJGSON);
    }
    
    public static String getPrettyJSON(org.json.JSONArray uglyJGSONAr) {
        if(uglyJGSONAr != null){
        	return getPrettyJSON(uglyJGSONAr.toString());
        }
        return  String.valueOf(uglyJGSONAr);
    }

    public static String getPrettyJSON(org.json.simple.JSONObject uglyJGSON) {
        if(uglyJGSON != null){
        	return getPrettyJSON(uglyJGSON.toJSONString());
        }
        return  String.valueOf(uglyJGSON);
    }
    
    public static String getPrettyJSON(org.json.simple.JSONArray uglyJGSONAr) {
        if(uglyJGSONAr != null){
        	return getPrettyJSON(uglyJGSONAr.toJSONString());
        }
        return String.valueOf(uglyJGSONAr);
    }



    /**
     * The single params object becomes a one-element varargs array for secureLog and is logged at
     * INFO.
     */
    public static void secureInfoLog(Logger logger, String sourceClass, String sourceMethod, String msg, Object params){
    	secureLog(logger, Level.INFO, sourceClass, sourceMethod, msg, params);
    }
    
    public static void secureLog(Logger logger, Level level, String sourceClass, String sourceMethod, String msg, Object... params){
        // The level argument is used only on this branch; otherwise the message goes through
        // DMSecurityLogger.info whatever level was passed.
        if(isCsez()){
            logger.logp(level, sourceClass, sourceMethod, msg, params);
        }else{
            DMSecurityLogger.info(logger, sourceClass, sourceMethod, msg, params);
        }
    }
    
    /**
     * Nothing is logged unless debug logs are enabled for the feature; isSecure then picks between
     * secureLog and a plain logp.
     */
    public static void debugLog(String featureName, Logger logger, Level level, String sourceClass, String sourceMethod, String msg, boolean isSecure, Object... params){
        if(DmFactoryProvider.getDmProdEnvAPI().isDebuggingLogsEnabled(featureName, logger)){
            if(isSecure){
                secureLog(logger, level, sourceClass, sourceMethod, msg, params);
            }else{
                logger.logp(level, sourceClass, sourceMethod, msg, params);
            }
        }
    }
    
    public static boolean isCsez(){
        // Delegates to the utility API singleton registered under DmFactoryKeys.
        return DmFactoryProvider.getSingletonInstance(DmFactoryKeys.getInstance().utilApi).isCsez();
    }
    
    /**
     * With both flags set, key a and value 1 append a line separator, then "a:1|".
     */
    public static void append(StringBuilder sb, Object key, Object value, boolean newLine, boolean appendEnd){
        if(newLine){
            sb.append(System.lineSeparator());
        }
        sb.append(key);
        sb.append(":");
        sb.append(value);
        if(appendEnd){
            sb.append("|");
        }
    }
    
    public static void append(StringBuilder sb, Object key, Object value){
        append(sb, key, value, true, true);
    }
    
    /**
     * Splits the duration into whole minutes, leftover seconds and leftover milliseconds; 61500 ms
     * gives 1 minute, 1 second and 500 ms.
     */
    public static String formatDurationMS(long timeInMillis){
        long minutes = TimeUnit.MILLISECONDS.toMinutes(timeInMillis);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(timeInMillis) -  
                TimeUnit.MINUTES.toSeconds(minutes);
        long millis = timeInMillis - TimeUnit.MINUTES.toMillis(minutes) - TimeUnit.SECONDS.toMillis(seconds);
        StringBuilder sb = new StringBuilder();
        if(minutes >= 0){
            sb.append(":");
            sb.append(minutes);
            sb.append("M"); //No I18N
        }
        if(seconds >= 0){
            sb.append(":");
            sb.append(seconds);
            sb.append("S"); //No I18N
        }
        if(millis >= 0){
            sb.append(":");
            try{
                // The milliseconds are shown as a fraction of a second from the decimal point
                // onward: 500 becomes 0.5, so the part is ".5", and 61500 formats as
                // ":1M:1S:.5ms".
                String ms = String.valueOf(millis/1000f);
                int dotIndex = ms.indexOf(".");
                if(dotIndex >= 0){
                    ms = ms.substring(dotIndex);
                    sb.append(ms);
                    sb.append("ms");
                }
            }catch(Exception e){
                logger.log(Level.SEVERE,
                           String.format("could not append milli-seconds for %d", millis), e);//No I18N
            }
        }
        return sb.toString();
    }
    
    /**
     * Uses a fixed pattern with weekday, milliseconds and time zone; null gives an empty string
     * rather than null.
     */
    public static String longDateToString(Long timeInMillis){
        if(timeInMillis != null){
            return DateTimeUtil.longdateToString
                        (timeInMillis, "EEE, d MMM yyyy HH:mm:ss.SSS zzz");//No i18n
        }
        return "";
    }
    
    /**
     * Built once and cached on the singleton; NAT settings win when any exist, otherwise the
     * server's machine name and its HTTPS port are used.
     */
    public static NatModel getNatModel(){
        if (getInstance().natModel == null) {
            try {
                Properties natProps = ApiFactoryProvider.getServerSettingsAPI().getNATConfigurationProperties();
                Properties serverProp = SyMUtil.getDCServerInfo();
                String machineName = (String) serverProp.get("SERVER_MAC_NAME");
                String fqdn = (String) serverProp.get("SERVER_FQDN");
                String serverIP;
                String httpsPortStr;
                if (natProps.size() > 0) {
                    serverIP = (String) natProps.get("NAT_ADDRESS");
                    // A missing port value becomes the text "null", which fails parsing below and
                    // leaves the port at -1.
                    httpsPortStr = String.valueOf(natProps.get("NAT_HTTPS_PORT"));
                } else {
                    serverIP = machineName;
                    httpsPortStr = String.valueOf(serverProp.get("HTTPS_PORT"));
                }
                int httpsPort = -1;
                try {
                    httpsPort = Integer.parseInt(httpsPortStr);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, MessageFormat.format("could not get int httpsPort from {0}", httpsPortStr), e);
                }
                // Any failure before this line leaves natModel null, so the next call tries again.
                getInstance().natModel = NatModel.newBuilder().setServer(serverIP).setHttpsPort(httpsPort).setMachineName(machineName).setFQDN(fqdn).build();
            } catch (Exception e) {
                logger.log(Level.SEVERE, null, e);
            }
        }
        return getInstance().natModel;
    }
    
    /**
     * Clears both caches together so the URL cannot outlive the NAT model it was built from.
     */
    public static void resetNatModel(){
    	getInstance().natModel = null;
    	getInstance().rUrl = null;
    }
    
    public static String getServerHttpsUrl(){
            try {
            	// The cached URL is rebuilt while it contains "null", which happens when the NAT
            	// model had no server. resetNatModel clears both this URL and the NatModel.
            	if(getInstance().rUrl == null || getInstance().rUrl.toString().contains("null")) {
            		NatModel natModel = getNatModel();
            		StringBuilder tempRurl = new StringBuilder();
            		tempRurl.append("https://"); //No i18N
            		tempRurl.append(natModel.getServer());
            		tempRurl.append(":"); //No i18N
            		tempRurl.append(natModel.getHttpsPort());
            		getInstance().rUrl = tempRurl;
            	}
               // Returns a new String snapshot of the shared builder, so callers never hold the
               // cached builder itself.
               return new String(getInstance().rUrl);
            } catch (Exception e) {
            	// If getNatModel returned null, the dereference above throws; the cache is cleared
            	// and null is returned.
            	getInstance().rUrl = null;
                logger.log(Level.SEVERE, null, e);
            }
        return null;
    }
    
    /**
     * Falls back to the key itself when the lookup throws, so callers always get some text.
     */
    public static String getI18NMsg(String msgKey, Object... args) {
        try {
            return I18N.getMsg(msgKey, args);
        } catch (Exception e) {
            logger.log(Level.SEVERE, null, e);
            return msgKey;
        }
    }
    
    public static String getProductBasedLink(String productUrl, String context){
        return getProductBasedLink(productUrl, context, true, true);
    }
    
    /**
     * The trackingcode value goes right after the question mark; with tracking off and the DID on,
     * the link ends in "?&did=" followed by the DID.
     */
    public static String getProductBasedLink(String productUrl, String context, boolean isSetTrackingCodeKey, boolean isSetDid){
        StringBuilder stringBuilder;
        boolean qAppended = false;
        stringBuilder = new StringBuilder(ProductUrlLoader.getInstance().getValue(productUrl));
        stringBuilder.append(context);
        if(isSetTrackingCodeKey){
        	stringBuilder.append("?");
        	qAppended = true;
        	stringBuilder.append(ProductUrlLoader.getInstance().getValue("trackingcode"));
        }
        if(isSetDid){
        	if(!qAppended) {
        		stringBuilder.append("?");
        		qAppended = true;
        	}
            stringBuilder.append("&did="); //No I18N
            stringBuilder.append(SyMUtil.getDIDValue());
        }
        return stringBuilder.toString();
    }

    public static void safeAddToJson(org.json.JSONObject jsonObject, String key, Object value) {
        safeAddToJson(jsonObject, key, value, true);
    }
    
    /**
     * With isSerializeNull false, values whose string form is empty, "0", "-1", "{}", "[]" or a
     * zero duration from formatDurationMS (":0M:0S:.0ms") are left out; put failures are logged,
     * not thrown.
     */
    public static void safeAddToJson(org.json.JSONObject jsonObject, String key, Object value, boolean isSerializeNull) {
        try {
        	String strVal = String.valueOf(value); //No i18n
        	if(isSerializeNull ) {
        		jsonObject.put(key, value);
        	} else if(!isStringEmpty(strVal) && !strVal.equals("0") && ! strVal.equals(":0M:0S:.0ms") && !strVal.equals("{}") && !strVal.equals("[]") &&  !strVal.equals("-1")) {
            		jsonObject.put(key, value);
        	}
        } catch (Exception e) {
            logger.log(Level.SEVERE, "exception add to json", e);
        }
    }
    
    /**
     * Combines hashes as result = 31 * result + hash starting at 1, so arguments 1 and 2 give 31 +
     * 1 = 32, then 32 * 31 + 2 = 994; nested Object arrays are hashed recursively.
     */
    public static int getHashCode(final boolean nullAcceptable, final Object... args){
		final int prime = 31;
		int result = 1;
		for(Object arg: args){
			int hashCode;
			if(arg == null){
				if(nullAcceptable){
					hashCode = 0;
				}else{
					// With nullAcceptable false, any null argument, including one inside a nested
					// array, throws NullPointerException.
					throw new NullPointerException();
				}
			}else if(arg instanceof Object[]){
				hashCode =getHashCode(nullAcceptable, (Object[]) arg);
			}else{
				hashCode =arg.hashCode();
			}
			result = prime * result + hashCode;
		}
		return result;
	}
    
    /* joins the iterator's elements into one string, one element per line; null when there are none */
    public static String itrToString(Iterator<?> itr){
    	// Consumes the iterator; a null or already exhausted iterator gives null rather than an
    	// empty string.
    	if(itr != null && itr.hasNext()){
    		boolean isFirst = true;
    		StringBuilder sb = new StringBuilder();
    		while(itr.hasNext()){
    			if(!isFirst){
    				sb.append(System.lineSeparator());
        		}else{
        			isFirst = false;
        		}
    			sb.append(itr.next());
    		}
    		return sb.toString();
    	}
    	return null;
    }
    
	/**
	 * Compares exact runtime classes against the captured wrapper class; a null collection gives
	 * false.
	 */
	public static boolean isUnmodifiableCollection(Collection<?> collection) {
		return collection != null && collection.getClass().equals(getInstance().unmodifiableListClazz );
	}

	/**
	 * Null-safe equality: two nulls are equal, and one null against a non-null is not.
	 */
	public static boolean areObjectsEqual(Object obj1, Object obj2) {
		if(obj1 == null) {
			return obj2 == null;
		}
		return obj1.equals(obj2);
	}
}
