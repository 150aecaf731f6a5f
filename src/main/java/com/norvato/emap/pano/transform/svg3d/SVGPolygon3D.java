package com.norvato.emap.pano.transform.svg3d;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.collections.map.SingletonMap;
import org.apache.commons.math.geometry.Rotation;
import org.apache.commons.math.geometry.Vector3D;
import org.apache.commons.math.linear.RealMatrix;
import org.w3c.dom.Element;

/**
 * Represent a polygon equivalent to SVG polygon, hold points in 3D space
 */
public class SVGPolygon3D  implements Cloneable {
	
	private String fill = "darkgreen";
	private String stroke = "darkgreen";
	private String strokeWidth = "0";
	
	private String tag = "genpoly";
	
	private Properties props  = new Properties();
	private ArrayList<Vector3D> vertices;
	
	private int charsPerVertex = 50;
	
	private Vector3D[] bounds2D = new Vector3D[2];
	
	/**
	 * Create 3D Polygon
	 * @param InitialCapacity initial capacity of vertices list
	 * @param p properties of the polygon
	 */
    public SVGPolygon3D (int InitialCapacity, Properties p) {
    	vertices = new ArrayList<Vector3D>(InitialCapacity);
    	if (p != null) props = p;
    }
    
	/**
	 * Create 3D Polygon and transfer ownership of vertices list
	 * @param v vertices list
	 * @param p properties of the polygon
	 */
    public SVGPolygon3D (List<Vector3D> v, Properties p) {
    	// Takes over the caller's list without copying, and the list must be an ArrayList.
    	vertices = (ArrayList<Vector3D>) v;
    	props = p;
    }
    
	/**
	 * Create 3D Polygon with no vertices 
	 * @param p properties of the polygon
	 */
    public SVGPolygon3D (Properties p) {
    	props = p;
    	vertices = new ArrayList<Vector3D>();
    	
    }

    public Object clone()  throws CloneNotSupportedException {
    	// The properties and the vertex list are copied, but the Vector3D objects and the bounds2D
    	// array stay shared, so in-place changes to vertices or bounds show in both.
    	SVGPolygon3D poly = (SVGPolygon3D)super.clone();
    	poly.props = (Properties)props.clone();
    	poly.vertices = (ArrayList<Vector3D>) vertices.clone();
    	return poly;
    }
    
    /**
     * Find the 2D bounding box of this polygon. (only check x and z axis)
     * @return 2 vectors representing Top-Left point and Bottom-Right point   
     */
	public Vector3D[] get2DBound() {
		// Once computed or set, the bounds are never recomputed, so later in-place vertex changes
		// leave them as they were. An empty polygon returns two nulls.
		if (bounds2D[0] != null || vertices.isEmpty()) return bounds2D;
		else {
			init2DBound();
			return bounds2D;
		}
	}
    
	/**
	 * Find the 2D bounding box of this polygon. (only check x and z axis)
	 */	
	private void init2DBound() {
    	// Only x and z are read, with z used as the 2D y. Vertex 0 seeds both minimum and maximum.
    	Vector3D vec = vertices.get(0);
    	float minX = vec.x;
    	float minY = vec.z;
    	float maxX = vec.x;
    	float maxY = vec.z;
		for (int i = 1; i < vertices.size(); i++) {
			vec = vertices.get(i);
			float x = vec.x;
			float y = vec.z;
			if (x < minX) minX = x;
			if (x > maxX) maxX = x;
			if (y < minY) minY = y;
			if (y > maxY) maxY = y;
		}
		bounds2D[0] = new Vector3D(minX, 0, minY);
		bounds2D[1] = new Vector3D(maxX, 0, maxY);
	}
	
	public void set2Dbound(Vector3D min, Vector3D max) {
		bounds2D[0] = min;
		bounds2D[1] = max;
	}
	
    /**
     * @return properties of the polygon
     */
	public Properties getProps() {
    	return props;
    }
    
    /**
     * @return vertices in array form
     * */
    public Vector3D[] getVerticesArray() {
    	Vector3D[] output = new Vector3D[vertices.size()];
    	return vertices.toArray(output);
    }
    
    /**
     * @return name of the polygon being stored in properties, or null if no property named "name" is set. 
     */
    public String getName() {
    	return props.getProperty("name");
    }
    
    /**
     * @return number of vertices
     */
    public int numVertices() {
    	return vertices.size();
    }
    
    /**
     * Update the polygon attributes into specified DOM Element object.
     * @param ele specified dom element
     * @param proj projector used for transforming from 3D space to 2D space.
     */
	public void setElement(Element ele, IProjector proj) {
		StringBuffer buf = new StringBuffer(vertices.size() * charsPerVertex);
    	double[] cm = {0, 0};
    	for (Vector3D vertex : vertices) {
        	double[] proj_pt = proj.project(vertex);
        	buf.append(proj_pt[0] + "," + proj_pt[1] + " ");
        	cm[0] += proj_pt[0]; cm[1] += proj_pt[1];
        }
        // This is the mean of the projected 2D points, not a projection of the 3D centroid.
        cm[0] /= vertices.size(); cm[1] /= vertices.size();
        ele.setAttribute("points", buf.toString());
        // A value in the properties takes precedence over the field default.
        ele.setAttribute("fill", props.getProperty("fill", fill));
        ele.setAttribute("stroke", props.getProperty("stroke", stroke));
        ele.setAttribute("stroke-width", props.getProperty("stroke-width", strokeWidth));
        ele.setAttribute("cmx", cm[0] + "");
        ele.setAttribute("cmy", cm[1] + "");
        if (props.containsKey("name"))
        	ele.setAttribute("name", props.getProperty("name"));
        ele.setAttribute("tag", props.getProperty("tag", tag));
        ele.setAttribute("stroke-width", props.getProperty("stroke-width", strokeWidth));
	}
    
	/**
	 * Apply given transform matrix to every vertices on this Polygon. (just perform matrix operation on all vertices) 
	 * @param transMat transform matrix to be applied
	 * @return new Polygon having vertices after transformation.
	 */
	public SVGPolygon3D operatedBy(RealMatrix transMat) {
		// The new polygon shares this Properties object.
		SVGPolygon3D newPolygon = new SVGPolygon3D(vertices.size(), props);
		double[] point;
		for (Vector3D vertex : vertices) {
			// Appends w = 1 so transMat must accept 4-element vectors. The fourth result component
			// is dropped, not divided out.
			point = new double[] {vertex.getX(), vertex.getY(), vertex.getZ(), 1.0};
			point = transMat.operate(point);
			newPolygon.vertices.add(new Vector3D((float)point[0], (float)point[1], (float)point[2]));
		}
    	return newPolygon;
	}
    
	/**
	 * Apply linear transform to vertices of this polygon in order to set first-person point of view (The origin is the one whom observe this polygon).
	 * result of the transform is to vertices itself. (new array is not created) 
	 * @param fp a 3D vector representing the focus point to subtract
	 */
	public void minusFocusPoint(float[] fp) {
		// Changes the shared Vector3D objects in place, and fp needs at least three elements.
		for (Vector3D v : vertices) {
			v.x -= fp[0]; v.y -= fp[1]; v.z -= fp[2];
		}
	}
	
	public void plusFocusPoint(float[] fp) {
		for (Vector3D v : vertices) {
			v.x += fp[0]; v.y += fp[1]; v.z += fp[2];
		}
	}
	
	public void rotate(Rotation rot) {
		
		for (Vector3D v : vertices) {
			rotateVector(v, rot);
		}
	}
	
	private static void rotateVector(Vector3D v, Rotation r) {
		// Uses the same quaternion formula as Rotation.applyTo, but writes the result back into v,
		// narrowed from double to float.
		double s = r.q1 * v.x + r.q2 * v.y + r.q3 * v.z;
        double x = 2 * (r.q0 * (v.x * r.q0 - (r.q2 * v.z - r.q3 * v.y)) + r.q1 * s) - (double) v.x;
        double y = 2 * (r.q0 * (v.y * r.q0 - (r.q3 * v.x - r.q1 * v.z)) + r.q2 * s) - (double) v.y;
        double z = 2 * (r.q0 * (v.z * r.q0 - (r.q1 * v.y - r.q2 * v.x)) + r.q3 * s) - (double) v.z;
        v.x = (float)x; v.y = (float)y; v.z = (float)z;
	}

	/**
	 * Project the vertices in array to 2D space using given projector.
	 * result of the transform is to vertices itself. (new array is not created)
	 * @param proj given projector
	 * @return self
	 */
	public SVGPolygon3D projectTo(IProjector proj) {
		for (Vector3D vertex : vertices) {
			proj.project(vertex);
		}
		return this;
	}
	
	/**
	 * Apply rotation to all vertices of this polygon and create new instance of polygon having vertices after rotation 
	 * @param rotation specified rotation
	 */
	public SVGPolygon3D rotatedBy(Rotation rotation) {
		List<Vector3D> newVertices = new ArrayList<Vector3D>(vertices.size());
		for (Vector3D vertex : vertices) {
			Vector3D newVertex = rotation.applyTo(vertex);
			newVertices.add(newVertex);
		}
		SVGPolygon3D newPolygon = new SVGPolygon3D(newVertices, props);
		return newPolygon;
	}
	
	/**
	 *  calculate the center of mass of this polygon.
	 * @return a 3D vector representing the center of mass.
	 */
	public Vector3D centerOfMass() {
		// Returns null for a missing or empty vertex list.
		if (vertices == null || vertices.isEmpty()) return null;
		double cX = 0; double cY = 0; double cZ = 0;
		for (Vector3D vertex : vertices) {
			cX += vertex.x; cY += vertex.y; cZ += vertex.z;
		}
		double m = 1.0/vertices.size();
		cX *= m; cY *= m; cZ *= m;
		return new Vector3D((float)cX, (float)cY, (float)cZ);
	}
	
	/**
	 * Cut this polygon by a face of a boundary
	 * @param logic a cropper object containing a logic of cropping
	 * @return a cropped polygon
	 */
	public SVGPolygon3D cutPolygon(ICropper logic) {
	    // An empty polygon gives a new object that shares this vertex list and these properties.
	    if (vertices.size() == 0) return new SVGPolygon3D(vertices, props);
		SVGPath3D thePath = this.toSVGPath();
		ArrayList<SVGPath3D> cutPaths = thePath.cutPath(logic);
		ArrayList<SingletonMap> pathPoints = new ArrayList<SingletonMap>();
		for (SVGPath3D aPath : cutPaths) {
			pathPoints.addAll(aPath.getPoints());
		}
		SVGPath3D superPath = new SVGPath3D(pathPoints);
		return superPath.toSVGPolygon3D(props);
	}
	
	/**
	 * Cut this polygon by a face of a boundary
	 * @param logic a cropper object containing a logic of cropping
	 * @return a cropped polygon
	 */
	public SVGPolygon3D cutPolygon2(ICropper logic) {
		// An empty polygon is returned as itself, not copied.
		if (vertices.size() == 0) return this;
		SVGPath3D thePath = this.toSVGPath();
		ArrayList<SVGPath3D> cutPaths = thePath.cutPath(logic);
		ArrayList<SingletonMap> pathPoints = new ArrayList<SingletonMap>(vertices.size());
		for (SVGPath3D aPath : cutPaths) {
			pathPoints.addAll(aPath.getPoints());
		}
		SVGPath3D superPath = new SVGPath3D(pathPoints);
		return superPath.toSVGPolygon3D(props);
	}
	
	public SVGPolygon3D cutPolygon3(ICropper logic) {
	    // The accepted runs are joined in order into one vertex list, so the result is a single
	    // polygon spanning the cut gaps. An empty polygon is returned as itself.
	    if (vertices.size() == 0) return this;
	    float[] thePoints = toFloatArray();
	    ArrayList<float[]> cutPaths = cutPath(thePoints, logic);
		ArrayList<Vector3D> allvertices = new ArrayList<Vector3D>();
		for (float[] aPath : cutPaths) {
		    for (int i = 0; i < aPath.length; i+=3) {
		        Vector3D v = new Vector3D(aPath[i], aPath[i+1], aPath[i+2]);
		        allvertices.add(v);
		    }
		}
		SVGPolygon3D superPath = new SVGPolygon3D(allvertices, props);
		return superPath;
	}
	
	/**
	 * Splits the flattened x,y,z triples into runs of points the cropper accepts. Each boundary
	 * crossing adds the point from findIntersection, so a run opens at an entry and closes at an
	 * exit. The input should repeat its first point at the end, as toFloatArray does, so the
	 * closing edge is tested too. For example, A accepted, B rejected, C accepted, then A again
	 * gives the runs [A, crossing AB] and [crossing BC, C, A].
	 */
	public ArrayList<float[]>cutPath(float[] thePoints, ICropper logic){
		
		ArrayList<float[]> output = new ArrayList<float[]>();
		if (thePoints.length < 3) return output;
		// This buffer is reused for every run and copied out on each exit. One run never holds
		// more triples than the input, so the input length is enough.
		float[] curPath = new float[thePoints.length];
		float[] prevPt = new float[3];
		System.arraycopy(thePoints, 0, prevPt, 0, 3);
		int curPathIdx = 0;
		boolean prevPtIsGood = logic.isGood(prevPt[0], prevPt[1], prevPt[2]);
		float[] curPt = new float[3];
		boolean curPathIsGood = false;
		if (prevPtIsGood) {
		    System.arraycopy(prevPt, 0, curPath, curPathIdx, 3);
		    curPathIdx += 3; curPathIsGood = true;
		}
		float[] theIntersection;
		// Integer division drops a trailing partial triple, so a length of 10 is read as 3 points.
		int pointsSize = thePoints.length/3;
		for (int i = 1; i < pointsSize; i++) {
		    System.arraycopy(thePoints, i*3, curPt, 0, 3);
		    boolean curPtIsGood = logic.isGood(curPt[0], curPt[1], curPt[2]);
		    if (curPtIsGood && prevPtIsGood) {
		    	System.arraycopy(curPt, 0, curPath, curPathIdx, 3);
			    curPathIdx += 3; curPathIsGood = true;
		    } else if (curPtIsGood && !prevPtIsGood) {
		        theIntersection = logic.findIntersection(prevPt, curPt);
		        System.arraycopy(theIntersection, 0, curPath, curPathIdx, 3);
		        curPathIdx += 3;
		        System.arraycopy(curPt, 0, curPath, curPathIdx, 3);
		        curPathIdx += 3; curPathIsGood = true;
		    } else if (!curPtIsGood && prevPtIsGood) {
		        theIntersection = logic.findIntersection(prevPt, curPt);
		        System.arraycopy(theIntersection, 0, curPath, curPathIdx, 3);
		        curPathIdx += 3;
		        float[] apath = new float[curPathIdx];
		        System.arraycopy(curPath, 0, apath, 0, curPathIdx);
		        output.add(apath);
		        curPathIdx = 0; curPathIsGood = false;
		    }
	        // This is copied by value because curPt is overwritten on the next pass.
	        System.arraycopy(curPt, 0, prevPt, 0, 3);
	        prevPtIsGood = curPtIsGood;
		}
		// A run still open at the end has no closing intersection and is emitted as it stands.
		if (curPathIsGood) {
		    float[] apath = new float[curPathIdx];
		    System.arraycopy(curPath, 0, apath, 0, curPathIdx);
		    output.add(apath);
		}
		return output;
		
	}
	
	/**
	 * Create a new SVGPath3D object having vertices store in the same sequence as this polygon.
	 * process can be viewed as converting a polygon to path.
	 * @return a new SVGPath3D object
	 */
	public SVGPath3D toSVGPath() {
		// Holds one entry per vertex plus a closing "L" back to the first vertex. Each vertex
		// passes through new Vector3D(1, v), so the path gets new vector objects. At least one
		// vertex is needed.
		List<SingletonMap> pathPoints = new ArrayList<SingletonMap>(vertices.size() + 1);
		pathPoints.add(new SingletonMap("M", new Vector3D(1, vertices.get(0))));
		for (int i = 1, verticessize = vertices.size(); i < verticessize; i++) {
			pathPoints.add(new SingletonMap("L", new Vector3D(1, vertices.get(i))));
		}
		pathPoints.add(new SingletonMap("L", new Vector3D(1, vertices.get(0))));
		return new SVGPath3D(pathPoints);
	}
	
	/**
	 * Flattens the vertices into x,y,z triples and appends the first vertex again to close the
	 * ring, so 4 vertices give 15 floats. At least one vertex is needed.
	 */
	public float[] toFloatArray() {
	    float[] output = new float[vertices.size()*3+3];
	    Vector3D v;
	    int idx = 0;
		for (int i = 0, verticessize = vertices.size(); i < verticessize; i++) {
		    v = vertices.get(i);
		    output[idx] = v.x; output[idx+1] = v.y; output[idx+2] = v.z;
		    idx += 3;
		}
		output[idx] = vertices.get(0).x; output[idx+1] = vertices.get(0).y; output[idx+2] = vertices.get(0).z;
		return output;
	}
	
	/**
	 * Fewer than three vertices enclose no area.
	 */
	public boolean isDegenerate() {
	    return (vertices.size() < 3)? true:false;
	}
	
}
