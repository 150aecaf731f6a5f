/*
 * Holds a 3-D polyline as an ordered list of tagged vertices, each a singleton map from a path
 * command letter to a mutable Vector3D, built from a LineString, an SVG path element's d attribute
 * or an existing list. The y component serves as height, so 2-D input x/y lands in x/z at a fixed
 * ground level. Some methods change the stored vertices in place (prjectTo, minusFocusPoint,
 * plusFocusPoint, rotate), while operatedBy, rotatedBy and clone return new paths; cutPath splits
 * the line against a cropper, toSVGPolygon3D turns it into a stroked outline polygon, and
 * setElement writes the vertices back into a d attribute.
 */
package com.norvato.emap.pano.transform.svg3d;

import com.norvato.emap.sdo.geometry.GeoPoint;
import com.norvato.emap.sdo.geometry.LineString;
import com.norvato.emap.tools.GeometryUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.collections.map.SingletonMap;
import org.apache.commons.math.geometry.Rotation;
import org.apache.commons.math.geometry.Vector3D;
import org.apache.commons.math.linear.InvalidMatrixException;
import org.apache.commons.math.linear.RealMatrix;
import org.w3c.dom.Element;

public class SVGPath3D implements Cloneable {
	/**
	 * Each entry maps one command letter (as set by the constructors, cutPath or the d attribute)
	 * to its vertex; list order is drawing order.
	 */
	private ArrayList<SingletonMap> points; 
	private Properties props;
	/**
	 * Index 0 holds the minimum and index 1 the maximum corner, using the x and z components; both
	 * stay null until a constructor or get2DBound fills them.
	 */
	private Vector3D bounds2D[] = new Vector3D[2];
	/**
	 * Estimated characters per vertex, used only to size the buffer in setElement.
	 */
	private int charsPerVertex = 25;
	
	public SVGPath3D(int capacity, Properties props){
		this.props = props;
		points = new ArrayList<SingletonMap>(capacity);
	}

	/**
	 * Every vertex gets the tag "M"; the LineString's y goes into z and groundCoordinate into the
	 * height y.
	 */
	public SVGPath3D(LineString line, float groundCoordinate, Properties props){
		this.props = props;
		points = new ArrayList<SingletonMap>();
		
		//获得该LineString上的所有2维坐标顶点, 并设定好其高度(y分量)
		GeoPoint[] ps = line.getPointArray();
		for(GeoPoint point : ps){
			float x = point.x, z = point.y;
			SingletonMap sm = new SingletonMap("M", new Vector3D(x, groundCoordinate, z));
			points.add(sm);
		}
		
		//记录2维包围盒
		double[] mbr = line.getMBR();
		// The bounds come straight from the MBR, entries 0/1 for one corner and 2/3 for the other,
		// so get2DBound never rescans these vertices.
		bounds2D[0] = new Vector3D(mbr[0], groundCoordinate, mbr[1]);
		bounds2D[1] = new Vector3D(mbr[2], groundCoordinate, mbr[3]);
	}
	
	public SVGPath3D(List<SingletonMap> points, Properties props){
		this.props = props;
		// The list is copied, but its map entries and vectors are the caller's, so later in-place
		// edits affect both.
		this.points = new ArrayList<SingletonMap>(points);
		new Properties();
	}
	
	public SVGPath3D(Properties props){
		this.props = props;
		this.points = new ArrayList<SingletonMap>();
	}
	
	/**
	 * 将svg中定义的二维多边形元素转化成在3维空间里的一个多边形, 对其所在平面的法向量不作要求
	 * @param pathElem
	 * @param groundCoordinate 该"平面"的高度
	 * @param props SVG属性集
	 */
	public SVGPath3D(Element pathElem, float groundCoordinate, Properties props){
		this.props = props;
		this.points = new ArrayList<SingletonMap>();
		
		//解析SVG元素d属性中的所有点
		String[] ptsStr = pathElem.getAttribute("d").split("[\\s]+");
		// Tokens are read in triples of letter, x, z, e.g. "M 1 2 L 3 4" gives (M,(1,g,2)) and
		// (L,(3,g,4)); each command must carry exactly two numbers or parsing throws.
		for(int i=0; i< ptsStr.length; i+=3){
			String firstLetter = ptsStr[i];
			float x = Float.parseFloat(ptsStr[i+1]);
			float z = Float.parseFloat(ptsStr[i+2]);
			SingletonMap sm = new SingletonMap(firstLetter, new Vector3D(x, groundCoordinate, z));
			points.add(sm);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Properties and every vector are copied, so the clone can be changed freely; its bounds
		// start empty and are recomputed on demand.
		Properties properties = (Properties)props.clone();
		ArrayList<SingletonMap> ps = new ArrayList<SingletonMap>();
		for(SingletonMap map : points){
			Vector3D v = (Vector3D)map.getValue();
			ps.add(new SingletonMap(map.getKey(), new Vector3D(v.x, v.y, v.z)));
		}
		
		SVGPath3D output = new SVGPath3D(ps, properties);
		
		return output;
	}

	public SVGPath3D(List<SingletonMap> points) {
		this(points, new Properties());
	}
	
	public Vector3D[] get2DBound(){
		//包围盒尚未计算时才根据顶点计算
		if(bounds2D[0] != null || points.isEmpty()){
			return this.bounds2D;
		}else{
			init2DBound();
			return this.bounds2D;
		}
	}

	/**
	 * 对该多边形的所有顶点进行投影, 修改点集
	 * @param prjector
	 */
	public SVGPath3D prjectTo(IProjector prjector){
		// The return value of project is not used; the stored vectors themselves are passed, so
		// whatever the projector changes on them changes this path.
		for(SingletonMap single : points){
			Vector3D vertex = (Vector3D)single.getValue();
			prjector.project(vertex);
		}
		
		return this;
	}
	
	/**
	 * 取出该路径的所有顶点
	 */
	public Vector3D[] getVerticesArray(){
		// The returned array holds the stored vector objects, not copies.
		ArrayList<Vector3D> all = new ArrayList<Vector3D>();
		for(SingletonMap map : points){
			Vector3D v = (Vector3D)map.getValue();
			all.add(v);
		}
		Vector3D[] output = new Vector3D[all.size()];
		
		return all.toArray(output);
	}
	
	/**
	 * Needs at least one vertex. Example: (1,_,4),(3,_,2) gives min (1,0,2) and max (3,0,4); the
	 * height is set to 0 here.
	 */
	private void init2DBound(){
		SingletonMap first = points.get(0);
		Vector3D vec = (Vector3D)first.getValue();
		float minX = vec.x, minY = vec.z, maxX = vec.x, maxY = vec.z;
		for(int i=1; i< points.size(); i++){
			Vector3D vec1 = (Vector3D)points.get(i).getValue();
			float x = vec1.x, y= vec1.z;
			if(x < minX){
				minX = x;
			}
			if(x > maxX){
				maxX = x;
			}
			if(y < minY){
				minY = y;
			}
			if(y > maxY){
				maxY = y;
			}
		}
		
		bounds2D[0] = new Vector3D(minX, 0f, minY);
		bounds2D[1] = new Vector3D(maxX, 0f, maxY);
	}

	public Properties getProps() {
		return props;
	}

	public List<SingletonMap> getPoints() {
		return points;
	}
	
	public Vector3D getCenterOfMass(){
		Vector3D cm = new Vector3D(0, 0, 0);
		for(SingletonMap sm: points){
			Vector3D point = (Vector3D)sm.getValue();
			cm = cm.add(point);
		}
		
		// An empty path yields the origin instead of dividing by zero.
		if(points.size() > 0){
			cm = cm.scalarMultiply(1.0/points.size());
		}
		
		return cm;
	}

	public SVGPolygon3D toSVGPolygon3D(Vector3D normal){
		int numPoints = points.size();
		ArrayList<Vector3D> vertices = new ArrayList<Vector3D>(numPoints*2);
		ArrayList<Vector3D> secondHalf = new ArrayList<Vector3D>(numPoints);
		
		double strokeWidth = Double.parseDouble(props.getProperty("stroke-width"));
		strokeWidth = 5;
		// Each side edge lies half the stroke width from the centre line; with width 5 the margin
		// is 2.5.
		double margin = strokeWidth/2;
		
		if(numPoints > 1){
			// Example: points (0,0,0),(10,0,0), normal (0,1,0): diff×normal is (0,0,10), scaled to
			// (0,0,2.5), so u1=(0,0,2.5), u2=(0,0,-2.5).
			Vector3D[] firstMarginPoints = findMarginPoints(
					(Vector3D)points.get(0).getValue()
					, (Vector3D)points.get(1).getValue()
					, normal, margin);

			// The reversed segment with the negated normal yields the same offset direction, so v1
			// and v2 stay on the same sides as u1 and u2; in the example v1=(10,0,2.5),
			// v2=(10,0,-2.5).
			Vector3D[] secondMarginPoints = findMarginPoints(
					(Vector3D)points.get(1).getValue()
					, (Vector3D)points.get(0).getValue()
					, normal.negate(), margin);
			Vector3D u1 = firstMarginPoints[0];
			Vector3D u2 = firstMarginPoints[1];
			Vector3D v1 = secondMarginPoints[0];
			Vector3D v2 = secondMarginPoints[1];
	
			vertices.add(u1);
			// One side is collected forward in vertices and the other prepended to secondHalf, so
			// appending secondHalf closes the ring; the two-point example gives u1, v1, v2, u2, a
			// 10 by 5 rectangle.
			secondHalf.add(0, u2);
			
			for(int i=0; i< numPoints - 2; i++){
				//每次产生新的w1和w2, 并要处理w1, w2分别与u1, u2和v1, v2的关系
				//并且后面需要将w1, w2加入list
				firstMarginPoints = findMarginPoints(
						(Vector3D)points.get(i+1).getValue()
						, (Vector3D)points.get(i+2).getValue()
						, normal, margin);
	
				secondMarginPoints = findMarginPoints(
						(Vector3D)points.get(i+2).getValue()
						, (Vector3D)points.get(i+1).getValue()
						, normal.negate(), margin);
				Vector3D w1 = firstMarginPoints[0];
				Vector3D w2 = firstMarginPoints[1];
				Vector3D t1 = secondMarginPoints[0];
				Vector3D t2 = secondMarginPoints[1];
				
				//两侧边线的交点
				try{
					// At each inner joint the offset lines of the previous segment (u–v) and the
					// next segment (w–t) meet, giving a mitred corner on each side.
					Vector3D x1 = GeometryUtils.findIntersection(u1, v1, w1, t1);
					Vector3D x2 = GeometryUtils.findIntersection(u2, v2, w2, t2);
					vertices.add(x1);
					secondHalf.add(0, x2);
				}catch(InvalidMatrixException e){
					// When no intersection can be computed, the joint falls back to the midpoint
					// of the two segments' offset endpoints.
					Vector3D vw1 = v1.add(w1).scalarMultiply(0.5);
					Vector3D vw2 = v2.add(w2).scalarMultiply(0.5);
					vertices.add(vw1);
					secondHalf.add(0, vw2);
				}
				
				u1 = w1;
				u2 = w2;
				v1 = t1;
				v2 = t2;
			}
			vertices.add(v1);
			secondHalf.add(0, v2);
	
			//与second half相连接
			vertices.addAll(secondHalf);
			return new SVGPolygon3D(vertices, props);
		}else{
			// With fewer than two vertices there is no segment to stroke, so an empty polygon with
			// fresh properties is returned.
			return new SVGPolygon3D(new ArrayList<Vector3D>(), new Properties());
		}
	}
	
	public ArrayList<SVGPath3D> cutPath(ICropper cropper){
		ArrayList<SVGPath3D> cutPaths = new ArrayList<SVGPath3D>();

		if(points.size() > 1){
			SVGPath3D curPath = new SVGPath3D(props);
			Vector3D prevPt = (Vector3D)points.get(0).getValue();
			// Splits the line into runs of consecutive good points; each run starts with "M" and
			// continues with "L". Example: good, bad, good yields [M p0, L x01] and [M x12, L p2],
			// where x is the cropper's crossing point.
			boolean prevPtIsGood = cropper.isGood(prevPt);
			
			if(prevPtIsGood){
				curPath.points.add(new SingletonMap("M", prevPt));
			}
			
			for(int i= 1, pointsSize = points.size(); i< pointsSize; i++){
				Vector3D curPt = (Vector3D)points.get(i).getValue();
				boolean curPtIsGood = cropper.isGood(curPt);
				
				if(curPtIsGood && prevPtIsGood){
					curPath.points.add(new SingletonMap("L", curPt));
				}else if(curPtIsGood && !prevPtIsGood){
					//记录最新的交点信息
					Vector3D intersection = cropper.findIntersection(prevPt, curPt);
					curPath.points.add(new SingletonMap("M", intersection));
					curPath.points.add(new SingletonMap("L", curPt));
				}else if(!curPtIsGood && prevPtIsGood){
					Vector3D intersection = cropper.findIntersection(prevPt, curPt);
					curPath.points.add(new SingletonMap("L", intersection));
					//至此, 切割好的新路径已得到, 将新路径移入到已切割好的结果列表中
					curPath.points.trimToSize();
					// A run ends when the line leaves the good region; a new empty path collects
					// the next run.
					cutPaths.add(curPath);
					//申请新空间存储下一条好的路段切割线
					curPath = new SVGPath3D(props);
				}
				//更新之前的切割点信息
				prevPt = curPt;
				prevPtIsGood = curPtIsGood;
			}
			
			// A run still open at the last vertex is kept; paths with fewer than two vertices
			// always give an empty list.
			if(!curPath.points.isEmpty()){
				cutPaths.add(curPath);
			}
			
			return cutPaths;
		}else{
			return cutPaths;
		}
	}
	

	/**
	 * Does not cut: returns a list holding this same path object if any vertex is good, and an
	 * empty list otherwise.
	 */
	public ArrayList<SVGPath3D> cutPath3(ICropper cropper){
		ArrayList<SVGPath3D> cutPaths = new ArrayList<SVGPath3D>();

		boolean curPtIsGood = false;
		for(int i= 0, pointsSize = points.size(); i< pointsSize; i++){
			Vector3D curPt = (Vector3D)points.get(i).getValue();
			curPtIsGood = cropper.isGood(curPt);
			if(curPtIsGood){
				break;
			}
		}
		
		if(curPtIsGood){
			cutPaths.add(this);
		}
		
		return cutPaths;

	}

	/**
	 * 更新新路径到对应原始svg中的节点去
	 * @param pathElem
	 */
	public void setElement(Element pathElem) {
		//重建后的点集转移到pathElem去
		StringBuffer pointsAttrStr = new StringBuffer(points.size() * charsPerVertex);
		for(SingletonMap sm : points){
			String tag = (String)sm.getKey();
			Vector3D point = (Vector3D)sm.getValue();
			// Each vertex is written as its tag followed by the vector's x and y components,
			// separated by spaces.
			pointsAttrStr.append(tag +" "+point.getX()+" "+point.getY()+" ");
		}
		
		pathElem.setAttribute("d", pointsAttrStr.toString());
		if(props.containsKey("name")){
			pathElem.setAttribute("name", props.getProperty("name"));
		}
	}

	/**
	 * 应用一个变换矩阵到该路径的所有顶点集合中，最后返回新的路径
	 * @param transMat
	 */
	public SVGPath3D operatedBy(RealMatrix transMat){
		SVGPath3D newPath = new SVGPath3D(points.size(), props);
		for(SingletonMap sm: points){
			Vector3D v = (Vector3D)sm.getValue();
			// The vertex is taken in homogeneous form with w = 1, so the matrix needs four
			// columns; only the first three results are kept, with no division by the fourth.
			double[] point = {v.x, v.y, v.z, 1.0};
			point = transMat.operate(point);
			// Vertices are new objects, but the properties object is shared with this path.
			newPath.points.add(new SingletonMap(new String((String) sm.getKey())
					, new Vector3D((float) point[0], (float) point[1], (float) point[2])));
		}
		
		return newPath;
	}
	
	/**
	 * 所有顶点坐标都减去一个值
	 * @param focus
	 */
	public void minusFocusPoint(float[] focus){
		// Changes the stored vectors in place; focus must hold at least three values in x, y, z
		// order.
		for(SingletonMap sm: points){
			Vector3D v = (Vector3D)sm.getValue();
			v.x -= focus[0];
			v.y -= focus[1];
			v.z -= focus[2];
		}
	}
	
	/**
	 * 所有顶点坐标都加一个值
	 * @param focus
	 */
	public void plusFocusPoint(float[] focus){
		for(SingletonMap sm: points){
			Vector3D v = (Vector3D)sm.getValue();
			v.x += focus[0];
			v.y += focus[1];
			v.z += focus[2];
		}
	}
	
	/**
	 * 对该多边形的所有顶点进行旋转, 修改点集
	 * @param rotation
	 */
	public void rotate(Rotation rotation){
		for(SingletonMap sm: points){
			Vector3D v = (Vector3D)sm.getValue();
			rotateVector(v, rotation);
		}
	}
	
	/**
	 * Rotates v by the quaternion (q0 scalar, q1..q3 vector part) in place, giving the same result
	 * as rotation.applyTo(v) but rounded to float and written back into v.
	 */
	private static void rotateVector(Vector3D v, Rotation r) {

		double s = r.q1 * v.x + r.q2 * v.y + r.q3 * v.z;

        double x1 = 2 * (r.q0 * ( r.q0 * v.x - (r.q2 * v.z - r.q3 * v.y) ) + r.q1  * s) - v.x;
        double y1 = 2 * (r.q0 * ( r.q0 * v.y - (r.q3 * v.x - r.q1 * v.z) ) + r.q2  * s) - v.y;
        double z1 = 2 * (r.q0 * ( r.q0 * v.z - (r.q1 * v.y - r.q2 * v.x) ) + r.q3  * s) - v.z;
		
		v.x = (float) x1;
		v.y = (float) y1;
		v.z = (float) z1;
	}
	
	/**
	 * 返回旋转后的多边形
	 * @param rotation
	 */
	public SVGPath3D rotatedBy(Rotation rotation){
		SVGPath3D newPath = new SVGPath3D(points.size(), props);
		for(SingletonMap sm: points){
			Vector3D v = (Vector3D)sm.getValue();
			// Unlike rotate, the original vertices are left unchanged and the new path gets fresh
			// vectors.
			Vector3D point = rotation.applyTo(v);
			
			newPath.points.add(new SingletonMap(sm.getKey(), point));
		}
		
		return newPath;
	}
	
	/**
	 * 给定线段上一点以及法向量以及边距, 找出该点到达线段另一点的方向上左右各margin大小的点坐标
	 * @return {m1, m2}, 分别代表u点到达v点的方向上左右各margin大小的点坐标
	 */
	private Vector3D[] findMarginPoints(Vector3D u, Vector3D v, Vector3D normal, double margin){
		Vector3D diff = v.subtract(u);
		// The cross product is perpendicular to both the segment and the normal, and is scaled to
		// length margin; m1 lies on one side of u and m2 on the other.
		Vector3D xProd = Vector3D.crossProduct(diff, normal);
		xProd = xProd.normalize().scalarMultiply(margin);
		Vector3D m1 = u.add(xProd);
		Vector3D m2 = u.subtract(xProd);
		
		return new Vector3D[]{m1, m2};
	}
	
	public SVGPolygon3D toSVGPolygon3D(Properties props) {
		List<Vector3D> vertices = new ArrayList<Vector3D>(points.size());
		for(SingletonMap sm: points){
			// Vertices are shared with this path and command tags are dropped.
			vertices.add((Vector3D) sm.getValue());
		}
		
		return new SVGPolygon3D(vertices, props);
	}
	
}
