/*
 * Describes where an item appears on one map: the map's ID, a list of shapes (rectangles or
 * points) and an optional center point. Shapes arrive in JSON as single-key wrapper objects whose
 * key names the shape type, and the loader builds each one into an inner Point or Rectangle.
 * getCenterPoint returns the center read from JSON, or the first time it is asked, derives one
 * from the bounding box of all shapes and keeps it. Later changes to shapes therefore do not move
 * an already computed center. Point and Rectangle are inner classes, so they are created through
 * an enclosing region.
 */
package com.norvelor.encuratecore.models;

import com.norvelor.encuratecore.JSONDataLoader;
import com.norvelor.encuratecore.JSONLoadable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapRegionModel implements JSONLoadable {
    //****************************************************************************
    //****************************************************************************
    //region|  Properties

    private String mapId = "";
    public String getMapId() {
        return this.mapId;
    }

    private Shape[] shapes = new Shape[0];
    public Shape[] getShapes() {
        return this.shapes;
    }

    private Point centerPoint = null;
    /**
     * Returns null only when no center was read and there are no shapes. Otherwise the result is
     * stored in centerPoint, so the bounding-box work runs at most once per region.
     */
    public Point getCenterPoint() {
        // if the center point isn't explicitly set, we'll make an attempt to calculate it from the
        // shapes

        if (this.centerPoint == null) {
            // in this case, we need a non-empty shapes array.
            if (this.getShapes().length == 0) {
                return null;
            }

            // start the center point at the upper-leftmost position
            this.centerPoint = new Point();

            // The edges start at values that the first shape replaces, so the box grows to enclose
            // the shapes' extents. Entries that are neither Rectangle nor Point, including null
            // slots, fail both instanceof checks and leave the edges unchanged.
            float leftEdge = 1000000;
            float rightEdge = 0;
            float topEdge = 1000000;
            float bottomEdge = 0;

            for (Shape shape : this.getShapes()) {
                if (shape instanceof Rectangle) {
                    Rectangle rect = (Rectangle)shape;
                    if (rect.getX() < leftEdge) {
                        leftEdge = rect.getX();
                    }
                    // A rectangle contributes its far edges too: x=10 with width 20 pushes
                    // rightEdge to 30.
                    if (rect.getX() + rect.getWidth() > rightEdge) {
                        rightEdge = rect.getX() + rect.getWidth();
                    }
                    if (rect.getY() < topEdge) {
                        topEdge = rect.getY();
                    }
                    if (rect.getY() + rect.getHeight() > bottomEdge) {
                        bottomEdge = rect.getY() + rect.getHeight();
                    }
                } else if (shape instanceof Point) {
                    Point point = (Point)shape;
                    if (point.getX() < leftEdge) {
                        leftEdge = point.getX();
                    }
                    if (point.getX() > rightEdge) {
                        rightEdge = point.getX();
                    }
                    if (point.getY() < topEdge) {
                        topEdge = point.getY();
                    }
                    if (point.getY() > bottomEdge) {
                        bottomEdge = point.getY();
                    }
                }
            }

            // Takes the midpoint of the box, truncated to int. For example, a rectangle x=10, y=0,
            // w=20, h=40 plus a point (50,10) give left 10, right 50, top 0 and bottom 40, so the
            // center is (30,20).
            this.centerPoint.x = (int)((rightEdge - leftEdge) / 2 + leftEdge);
            this.centerPoint.y = (int)((bottomEdge - topEdge) / 2 + topEdge);
        }

        return this.centerPoint;
    }

    //****************************************************************************
    //endregion
    //****************************************************************************
    //region|  JSONLoadable Methods

    public void setFieldFromJSON(String key, JSONObject object, JSONDataLoader loader) throws JSONException {
        switch (key) {
            case "mapID":
                this.mapId = object.getString(key);
                break;

            case "shapes":
                // The array is built into a temporary and assigned at the end, so shapes changes
                // only after the whole list has been read. If an element throws, the old shapes
                // stay.
                JSONArray shapesJSON = object.getJSONArray(key);
                Shape[] tmpArr = new Shape[shapesJSON.length()];
                for (int i = 0; i != shapesJSON.length(); i++) {
                    JSONObject shape = shapesJSON.getJSONObject(i);
                    // Only the first name of the wrapper object is read: {"rectangle":{...}}
                    // yields "rectangle", and the inner object is what the loader fills.
                    String shapeType = shape.names().getString(0);
                    switch (shapeType) {
                        case "rectangle":
                            tmpArr[i] = loader.loadFromJSON(new Rectangle(), shape.getJSONObject(shapeType));
                            break;

                        case "point":
                            tmpArr[i] = loader.loadFromJSON(new Point(), shape.getJSONObject(shapeType));
                            break;

                        default:
                            // If cantConvertValue returns for an unknown type, that slot of the
                            // array stays null.
                            loader.cantConvertValue(key, object);
                    }
                }
                this.shapes = tmpArr;
                break;

            case "centerPoint":
                // An explicit center replaces any computed one, and getCenterPoint then returns it
                // without looking at the shapes.
                this.centerPoint = loader.loadFromJSON(new Point(), object.getJSONObject(key));
                break;

            default:
                loader.keyNotFound(key);
        }
    }

    //endregion
    //****************************************************************************
    //****************************************************************************
    //region|  Shape classes

    public interface Shape {
    }

    /**
     * A single map coordinate, also used as the type of the center point. x and y stay 0 when
     * their keys are missing.
     */
    public class Point implements JSONLoadable, Shape {
        private int x = 0;
        public int getX() {
            return this.x;
        }

        private int y = 0;
        public int getY() {
            return this.y;
        }

        public void setFieldFromJSON(String key, JSONObject object, JSONDataLoader loader) throws JSONException {
            switch (key) {
                case "x":
                    this.x = object.getInt(key);
                    break;

                case "y":
                    this.y = object.getInt(key);
                    break;

                default:
                    loader.keyNotFound(key);
            }
        }

    }

    /**
     * An axis-aligned box given by the corner with the smallest x and y, as getCenterPoint treats
     * it, plus a size. The JSON uses the short keys "w" and "h" for width and height.
     */
    public class Rectangle implements JSONLoadable, Shape {
        private int x = 0;
        public int getX() {
            return this.x;
        }

        private int y = 0;
        public int getY() {
            return this.y;
        }


        private int width = 0;
        public int getWidth() {
            return this.width;
        }

        private int height = 0;
        public int getHeight() {
            return this.height;
        }


        public void setFieldFromJSON(String key, JSONObject object, JSONDataLoader loader) throws JSONException {
            switch (key) {
                case "x":
                    this.x = object.getInt(key);
                    break;

                case "y":
                    this.y = object.getInt(key);
                    break;

                case "w":
                    this.width = object.getInt(key);
                    break;

                case "h":
                    this.height = object.getInt(key);
                    break;

                default:
                    loader.keyNotFound(key);
            }
        }

    }

    //****************************************************************************
    //endregion
    //****************************************************************************
}
