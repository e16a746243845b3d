/*
 * Abstract base holding a record's bounds, point, line and polygon lists, and time, count and
 * speed statistics. Protected setters let only subclasses assign the scalar values.
 */
package geo2

import android.graphics.PointF

 abstract class GeoRecord {
     var minLat:Double = 0.0
         protected set
     var minLon: Double = 0.0
         protected set
     var maxLat:Double = 0.0
         protected set
     var maxLon:Double = 0.0
         protected set
     open val points:ArrayList<PointF> = ArrayList<PointF>()
     open val lines:ArrayList<PointF> = ArrayList<PointF>()
     open val polygons:ArrayList<Any> = ArrayList<Any>()
     var startTime: Long = 0
         protected set
     var endTime:Long = 0
         protected set
     var duration:Long = 0
         protected set
     var count:Int = 0
         protected set
     var averageSpeed: Double = 0.0
         protected set

     /**
      * Four independent flags; only the first defaults to true.
      */
     class Options(val first:Boolean = true, val second:Boolean = false, val third: Boolean = false, val fourth: Boolean =false)
}
