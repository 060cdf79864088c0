/*
 * Builds a Matrix for a preview view of the given width and height. It stretches the view to the
 * frame's sensor-oriented size, rotates against the display rotation, then scales evenly and
 * shifts the content so it fits centred in the view.
 */
package br.com.calvizo.app

import android.graphics.Matrix
import android.graphics.RectF

object TripCameraPreview {
    fun matrix(
        width:Int,height:Int,frameWidth:Int,frameHeight:Int,sensorDegrees:Int,displayDegrees:Int,
    ):Matrix {
        require(width>0&&height>0&&frameWidth>0&&frameHeight>0)
        // Normalize the frame size to the sensor rotation, then rotate and fit it into the view.
        val oriented=TripCameraRules.orientedSize(frameWidth,frameHeight,sensorDegrees)
        val matrix=Matrix().apply {
            setScale(oriented.first.toFloat()/width,oriented.second.toFloat()/height)
            postRotate(-displayDegrees.toFloat())
        }
        val rotated=RectF(0f,0f,width.toFloat(),height.toFloat())
        // mapRect replaces the rectangle with the bounding box of the transformed view, and its
        // size and offset drive the fit below.
        matrix.mapRect(rotated)
        val scale=minOf(width/rotated.width(),height/rotated.height())
        matrix.postScale(scale,scale)
        // Subtracting the scaled left and top edges undoes the negative offset that the rotation
        // can leave, so the box ends up centred.
        val dx=(width-rotated.width()*scale)/2f-rotated.left*scale
        val dy=(height-rotated.height()*scale)/2f-rotated.top*scale
        matrix.postTranslate(dx,dy)
        return matrix
    }
}
