/*
 * Models one frame of a per-request call tree: the called class, method and descriptor, start and
 * end times, a status, and a map of properties. Frames keep only their children's ids; the frames
 * themselves live in an id-keyed HashMap that the caller passes in when it builds or changes the
 * tree. The root frame, built by the URL-pattern constructor with id 0, also applies slow, stalled
 * and error rules in calculateMinfo and renders the tree as delimited text. For that rendering it
 * walks the tree through the CHILD_MAP entry of its own properties. Fields marked transient are
 * dropped when the object is serialized.
 */
package com.eg.tracing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class MethodInfo implements Serializable 
{

	private static final long serialVersionUID = 1L;

	/**
	 * The type decides which extra values getNodeLabelAndURLParam emits and whether printNodes
	 * keeps the frame in the short listing.
	 */
	private String type = "Unknown";

	/**
	 * Ids of the child method frames
	 **/
	private List<Long> children = null;

	/**
	 * Parent for current method frame
	 **/
	private MethodInfo parent = null;

	/**
	 * Start time for current method frame
	 **/
	private long startTime = 0;

	/**
	 * End time of current method frame
	 **/
	private long endTime = 0;

	/**
	 * Time spent on execution inclusive for children
	 **/
	private long executionTime = -1;

	/**
	 * Properties related to the method frame: request id, GUID, exception, child map etc.
	 **/
	private Map properties = null;

	/**
	 * Status 0 ; Starting 1 ; Completed 2 ; Completed - with Error
	 **/
	private transient int status = 0;

	/**
	 * Set and cleared by setEndTime together with status.
	 */
	private transient boolean error = false;

	/**
	 * True only for frames built by the URL-pattern constructor; it gates getGuidString, getRawURL
	 * and calculateMinfo.
	 */
	private transient boolean isStartComponent = false;

	private transient boolean slowURL = false;

	private transient boolean errorURL = false;

	private transient boolean isStalled = false;

	private transient boolean isSQLPresent = false;

	/**
	 * The column separator goes between fields within a row, and the row separator goes between
	 * frames.
	 */
	private static final transient String DDCellColSep = "#=#";

	private static final transient String DDCellRowSep = "%*%";

	/**
	 * Marks the start of the per-type extra values in a row.
	 */
	private static final transient String ExtCallSep = "[*#*]";

	/**
	 * Passed to PropsManager as the key for the slow and stalled thresholds.
	 */
	private transient String urlPatternsMatched = null;

	private String className = null;
	private String methodName = null;
	private String desc = null;

	/**
	 * Every constructor replaces this: -1 for the no-argument one, the given id otherwise, and 0
	 * for a root.
	 */
	private long id = -999;

	public MethodInfo() 
	{
		super();
		isStartComponent = false;
		children = new ArrayList<Long>();
		id = -1;
	}

	/**
	 * Registers the frame in treeMap under its id, replacing any frame already there with that id;
	 * it does not add itself to the parent's children, so the caller must do that on the parent.
	 */
	public MethodInfo(String className, String methodName, String desc, MethodInfo parent, long id, HashMap<Long, MethodInfo> treeMap) 
	{
		super();
		this.className = className;
		this.methodName = methodName;
		this.desc = desc;
		this.parent = parent;
		children = new ArrayList<Long>();
		isStartComponent = false;
		this.id = id;
		treeMap.put(this.id, this);
	}

	/**
	 * A root always takes id 0, so building a second root in the same map replaces the first
	 * entry.
	 */
	public MethodInfo(String className, String methodName, String desc, MethodInfo parent, String urlPatternsMatched, long id, HashMap<Long, MethodInfo> treeMap)
	{
		super();
		this.className = className;
		this.methodName = methodName;
		this.desc = desc;
		this.parent = parent;
		this.urlPatternsMatched = urlPatternsMatched;
		children = new ArrayList<Long>();
		isStartComponent = true;
		this.id = 0;
		treeMap.put(this.id, this);
	}

	/**
	 * For example class Foo, method bar and descriptor ()V give "Foo#bar#()V".
	 */
	public String getLearningKey() 
	{
		return (className + "#" + methodName + "#" + desc);
	}

	/**
	 * The same values end with a trailing dot: "Foo.bar.()V.".
	 */
	public StringBuffer getMethodDisplayName() 
	{
		StringBuffer display = new StringBuffer();
		display.append(className);
		display.append(".");
		display.append(methodName);
		display.append(".");
		display.append(desc);
		display.append(".");
		return display;
	}

	public String getUrlPatternsMatched() 
	{
		return urlPatternsMatched;
	}

	/**
	 * Returns the empty string for non-root frames; for a root the properties map must already be
	 * set.
	 */
	public String getGuidString() 
	{
		String retVal = "";

		if (isStartComponent)
			retVal = (String) properties.get("GUID");

		return retVal;
	}

	public void setErrorURL(boolean errorURL) 
	{
		this.errorURL = errorURL;
	}

	public String getMethodName() 
	{
		return methodName;
	}

	public String getClassName() 
	{
		return className;
	}

	/**
	 * Like getGuidString, this needs properties set on a root and returns "" for any other frame.
	 */
	public String getRawURL() 
	{
		String retVal = "";

		if (isStartComponent)
			retVal = (String) properties.get("requestID");

		return retVal;
	}

	public boolean isStartComponent() {
		return isStartComponent;
	}

	/**
	 * @return ids of the child method frames
	 **/
	public List<Long> getChildMinfos() {
		return children;
	}

	/**
	 * Adds the child's id to the children list and registers the child in the tree map.
	 * 
	 * @param treeMap 
	 * @param info child
	 **/
	public void addToChildInfo(HashMap<Long, MethodInfo> treeMap, MethodInfo info) 
	{
		long lid = info.getId(); 
		children.add(lid);
		treeMap.put(lid, info);
	}

	/**
	 * Only direct children are removed from treeMap; their own children remain registered.
	 */
	public void clearAllChildInfos(HashMap<Long, MethodInfo> treeMap) 
	{
		int cnt = children.size();
		long lid = 0;
		for(int i=0;i<cnt;i++)
		{
			lid = children.get(i);
			treeMap.remove(lid);
		}

		children.clear();
	}

	void addChildMinfo(MethodInfo child, HashMap<Long, MethodInfo> treeMap) 
	{

		long lid = child.getId();
		treeMap.put(lid, child);

		// The map entry is written first and taken back if the list refuses the id, so map and
		// list stay in step.
		if (!children.add(lid)) 
		{
			BtmLoggers.btmLog.warn("Could not add child Minfo to list. Child Minfo {} ", child.toSimpleString());
			treeMap.remove(lid);
		}
	}

	/**
	 * Because lid is a long, children.remove boxes it and calls remove(Object), removing the first
	 * equal id rather than treating it as an index; if the id is absent, the map entry is put
	 * back.
	 */
	void removeChildMinfo(MethodInfo child, HashMap<Long, MethodInfo> treeMap) 
	{

		long lid = child.getId();
		treeMap.remove(lid);

		if (!children.remove(lid)) 
		{
			treeMap.put(lid, child);
		}
	}

	public MethodInfo getParent() {
		return parent;
	}

	public void setParent(MethodInfo parent) 
	{
		this.parent = parent;
	}

	/**
	 * @return start time
	 **/

	public long getStartTime() {
		return startTime;
	}

	/**
	 * @param start time to be set
	 **/

	void setStartTime(long startTime) {
		this.startTime = startTime;
		status = 0;
	}

	/**
	 * @return end time of method frame
	 **/

	public long getEndTime() 
	{
		return endTime;
	}

	/**
	 * @param end time of method frame to be set
	 **/

	void setEndTime(long endTime, boolean error) 
	{

		this.endTime = endTime;
		if (error) 
		{
			this.error = true;
			status = 2;
		} 
		else 
		{
			this.error = false;
			status = 1;
		}
	}

	/**
	 * @return type of this method frame
	 **/

	public String getType() 
	{
		return type;
	}

	/**
	 * @param type of this method frame to be set
	 **/

	public void setType(String type)
	{
		this.type = type;
	}

	public boolean isStalled() {
		return isStalled;
	}

	public static boolean isFrontEndComponent(String componentName) 
	{
		if (Clock.frontEndComponents.containsKey(componentName)) 
		{
			return true;
		} 
		else 
		{
			return false;
		}

	}

	/**
	 * @return time spent on execution inclusive for children
	 **/

	public long getExecutionTime() 
	{
		if (executionTime == -1) 
		{
			if (isCompleted())
			{
				executionTime = endTime - startTime;
			} 
			else 
			{
				// still running: elapsed time so far, not cached
				long currentTime = System.currentTimeMillis();
				return (currentTime - startTime);
			}
		}

		return executionTime;
	}

	/**
	 * Resets the execution time to zero.
	 **/

	public void setExecutionTime() 
	{
		this.executionTime = 0;
	}

	/**
	 * @return status
	 **/

	public int getStatus() 
	{
		return status;
	}

	/**
	 * @return Returns the properties.
	 **/

	public Map getProperties() 
	{
		return properties;
	}

	/**
	 * @param properties
	 *            The properties to set.
	 **/

	public void setProperties(Map properties) 
	{
		this.properties = properties;
	}

	/**
	 * @return whether the method frame has completed, with or without error.
	 **/

	public boolean isCompleted() {
		return (status != 0);
	}

	/**
	 * For a root this also logs the printTree line as a side effect.
	 */
	private String toSimpleString() 
	{
		String retStr = "";
		if (isStartComponent) 
		{
			retStr = getMethodDisplayName() + " - " + getExecutionTime();
			BtmLoggers.btmLog.info(printTree());
		} 
		else 
		{
			retStr = getMethodDisplayName() + " - " + getExecutionTime();
		}
		return retStr;
	}

	/**
	 * The line begins with the requestID property, so the properties map must be set; status 0, 1
	 * and 2 map to the three known texts, and any other value falls to the last branch.
	 */
	public String printTree() 
	{
		String sts = "";

		if (status == 0) 
		{
			sts = "Starting.";
		} 
		else if (status == 1) 
		{
			sts = "Completed successfully.";
		} 
		else if (status == 2) 
		{
			sts = "Completed with Execption!.";
		} 
		else 
		{
			sts = "Completed with unknown status!!!!.";
		}

		return new StringBuffer((String) this.getProperties().get("requestID")).append(" - ").append(this.getExecutionTime())
				.append(". [ SLOW = ").append(this.isSlowURL()).append(" ] [ ERROR = ").append(this.isErrorURL())
				.append(" ] [ STALLED = ").append(this.isStalled())

				.append(" ] [ Patterns = ")
				.append((this.getUrlPatternsMatched() != null ? this.getUrlPatternsMatched().toString() : "none"))
				.append(" ]").append(" [ AT TREE TOP = ").append(this.isStartComponent).append(" ]. ").append(sts).toString()
				+ "GUID :" + this.getGuidString();
	}

	/**
	 * Uses the label "0" for this frame; the rows come from the order map that printNodes builds
	 * from this frame.
	 */
	String getTree(boolean printFullTree) 
	{
		StringBuilder retVal = new StringBuilder();
		printNodes(retVal, this, this, "0", printFullTree);
		return retVal.toString();
	}

	/**
	 * Each row body is time#=#displayName#=#type. When Clock lists property names for the type,
	 * "[*#*]" and the order key follow, then each named property in turn, with "-" for a missing
	 * one: names "a,b" with only a set to "x" add "[*#*]0.1#=#x#=#-".
	 */
	private StringBuffer getNodeLabelAndURLParam(MethodInfo minfo, String orderKey)
	{
		String orderPart = orderKey;
		String nodeType = minfo.getType();
		long nodeMethodIncTime = minfo.getExecutionTime();
		StringBuffer nodeURLParam = new StringBuffer();
		nodeURLParam.append(nodeMethodIncTime);
		nodeURLParam.append(DDCellColSep).append(minfo.getMethodDisplayName());
		nodeURLParam.append(DDCellColSep).append(nodeType);
		String propNames = (String) Clock.propertyNamesByType.get(nodeType);

		if (propNames != null)
		{
			StringTokenizer stk = new StringTokenizer(propNames, ",");
			nodeURLParam.append(ExtCallSep).append(orderPart);
			String tk = null;
			String param = null;
			while (stk.hasMoreTokens())
			{
				tk = stk.nextToken();
				param = (String) minfo.getProperties().get(tk);
				if (param == null)
					param = "-";
				nodeURLParam.append(DDCellColSep).append(param);
			}
		} 
		else if(nodeType.equals("EXCEPTION"))
		{
			// The value must contain the ?^? marker: for "E?^?trace", "E" is appended and then the
			// whole value.
			String exceptionParam = (String) minfo.getProperties().get("EXCEPTION");
			if(exceptionParam!=null && exceptionParam.length()>0)
			{
				nodeURLParam.append(ExtCallSep).append(orderPart);
				nodeURLParam.append(DDCellColSep).append(exceptionParam.substring(0, exceptionParam.indexOf("?^?")));
				nodeURLParam.append(DDCellColSep).append(exceptionParam);
			}
		}
		else if(nodeType.startsWith("Custom_"))
		{
			String extraInfo = CustomPointCutRegistry.getCustomPrefix(nodeType);
			if(extraInfo != null && extraInfo.length()>0) 
			{
				nodeURLParam.append(ExtCallSep).append(orderPart);
				nodeURLParam.append(DDCellColSep).append(extraInfo);
			}
		}
		

		return nodeURLParam;
	}

	/**
	 * Keys are sorted as strings in a TreeSet, so "0.10" comes before "0.2" and a parent always
	 * comes before its children. count keeps the position in the full key set even for frames that
	 * are skipped, and a row separator follows a written row only while count is below that total.
	 */
	private void printNodes(StringBuilder builder, MethodInfo topNode, MethodInfo node, String label, boolean appendFullTree)
	{

		HashMap orderedMap = prepareOrderMap();

		if (orderedMap != null && !orderedMap.isEmpty()) {
			Set orderkeySet = new TreeSet(orderedMap.keySet());
			int count = 1;
			int limit = orderkeySet.size();

			String orderKey = null;
			MethodInfo minfo = null;
			String nodeType = null;

			Iterator it = orderkeySet.iterator();

			while (it.hasNext())
			{
				orderKey = (String) it.next();

				minfo = (MethodInfo) orderedMap.get(orderKey);

				nodeType = minfo.getType();

				if(appendFullTree)
				{
					builder.append(orderKey);
					builder.append(DDCellColSep).append(getNodeLabelAndURLParam(minfo, orderKey));

					if (count < limit) 
					{
						builder.append(DDCellRowSep);
					}	
				}
				else
				{
					// only external calls are listed when not printing the full tree
					if (!nodeType.equals("SQL") && !nodeType.equals("HTTP") && !nodeType.equals("THREAD_INIT") && !nodeType.equals("THREAD_JOIN") && !nodeType.equals("WEBSERVICE") && !nodeType.equals("JMS") && !nodeType.equals("SAP JCO") && !nodeType.startsWith("Custom_")) 
					{
						count++;
						continue;
					}

					builder.append(orderKey);
					builder.append(DDCellColSep).append(getNodeLabelAndURLParam(minfo, orderKey));

					if (count < limit)
					{
						builder.append(DDCellRowSep);
					}
				}

				count++;
			}
		}
	}

	/**
	 * Only a root is evaluated. For example, with a slow limit of 3000 and a stalled limit of
	 * 10000, a time of 5000 marks it slow, while 12000 marks it stalled and clears slow. With
	 * recheck false, any non-error root is marked stalled at once. An error URL is never marked
	 * slow or stalled.
	 */
	public void calculateMinfo(RequestContext rc, boolean recheck)
	{
		if (!isStartComponent) 
			return;

		if (rc.isError())
		{
			setErrorURL(true);
		}

		boolean isUrlException = rc.isException();

		String urlPatternsMatchedKey = null;

		if (urlPatternsMatched != null) 
		{
			urlPatternsMatchedKey = urlPatternsMatched;
		}
		double slowThold = PropsManager.getSlowThresholdFor(isUrlException, urlPatternsMatchedKey);
		double stalledThold = PropsManager.getStalledThresholdFor(isUrlException, urlPatternsMatchedKey);

		// Storing the limits lets later readers of the properties map see the thresholds that were
		// applied.
		properties.put("SlowLimit", slowThold);
		properties.put("StalledLimit", stalledThold);

		// A measured time of 0 is raised to 1, so a finished request never reports a zero
		// duration.
		if (getExecutionTime() == 0)
			executionTime = 1;

		if (recheck) 
		{

			rc.recordSlowCheck();

			if (!isErrorURL() && (getExecutionTime() > slowThold))
			{
				this.slowURL = true;

				if (getExecutionTime() > stalledThold) 
				{
					isStalled = true;
					this.slowURL = false;
				}
			}
		} 
		else 
		{

			if (!isErrorURL())
			{
				isStalled = true;
			}
		}

		// The full tree is logged only when the call graph is turned on and info logging is
		// enabled.
		if (PropsManager.isShowCallgraph()) 
		{

			if (BtmLoggers.btmLog.isInfoEnabled()) 
			{
				BtmLoggers.btmLog.info(getTree(true));
				BtmLoggers.btmLog.debug("Fast SQL: {} {} {} ", properties.get("Fast_Method_Map"), getRawURL(), getGuidString());
			}
		}
	}

	public boolean isSlowURL() 
	{
		return slowURL;
	}

	public boolean isErrorURL() 
	{
		return errorURL;
	}

	public boolean isSQLPresent() {
		return isSQLPresent;
	}

	public void setSQLPresent(boolean isSQLPresent) 
	{
		this.isSQLPresent = isSQLPresent;
	}

	/**
	 * Any exception, including one from a null properties map, is ignored.
	 */
	public void clearURLTree()
	{
		try 
		{
			properties.remove("CHILD_MAP");
		} 
		catch (Exception e) 
		{

		}
	}

	/**
	 * A stack-based depth-first walk gives each frame a dotted label made of its parent's label
	 * plus its index in the parent's children list: the root is "0", its second child "0.1", and
	 * that child's first child "0.1.0". Children are looked up in the root's CHILD_MAP, and ids
	 * missing from it are skipped without shifting later indexes. If anything throws, the error is
	 * logged and the labels built so far are returned.
	 */
	private HashMap prepareOrderMap()
	{
		HashMap OrderedMap = new HashMap();

		try 
		{
			Stack childsForWork = new Stack();
			MethodInfo startnode = this;
			childsForWork.push(startnode);

			HashMap fillerMap = new HashMap();
			fillerMap.put(startnode, "0");

			OrderedMap.put("0", startnode);

			MethodInfo currentNode = null;
			String currentlabel = null;
			ArrayList childs = null;
			int noOfChilds = 0;

			HashMap childMinfoMap = (HashMap) properties.get("CHILD_MAP");

			while (!childsForWork.isEmpty())
			{
				currentNode = (MethodInfo) childsForWork.pop();

				currentlabel = (String) fillerMap.get(currentNode);

				childs = (ArrayList) currentNode.getChildMinfos();

				if (childs != null) 
				{
					noOfChilds = childs.size();
					if (noOfChilds > 0) 
					{
						for (int i = 0; i < noOfChilds; i++)
						{
							MethodInfo child= (MethodInfo) childMinfoMap.get(childs.get(i));

							// A frame listed as its own child is skipped, which keeps the walk
							// from pushing the same frame over and over.
							if(child != null && !child.equals(currentNode))
							{
								childsForWork.push(child);
								fillerMap.put(child,currentlabel + "." + i);
								OrderedMap.put(currentlabel + "." + i, child);
							}

						}
					}
				}
			}

			currentNode = null;

		} 
		catch (Exception e) 
		{
			BtmLoggers.btmLog.error(" Error Occured in prepareOrderMap {}", e);
		}

		return OrderedMap;
	}

	public long getId() {
		return id;
	}

}
