/*
 * Records taps on an image as numbered, colored markers and draws them back over it. markRound and
 * removeRound take a MotionEvent and the caller's display matrix, invert that matrix to store each
 * point in the image's own base, and keep the matrix in mMatrix. onDraw maps every stored point
 * forward through mMatrix, so markers stay on the same image spot after a pan or zoom, and sScale
 * keeps their size steady. Points live in seven groups, one per paint, and currentState decides
 * whether anything is drawn.
 */
package com.zendania.targetscope

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import kotlin.math.abs

class GroupRenderView(context: Context,
                      attrs: AttributeSet
) : androidx.appcompat.widget.AppCompatImageView(context, attrs) {
    private val LAST_GROUP_INDEX = 6
    /**
     * NULL draws no markers, while MARK and REMOVE both draw every group.
     */
    enum class state {
        NULL,
        MARK,
        REMOVE
    }
    /**
     * Set only when markRound or removeRound handles a tap, so drawing in MARK or REMOVE relies on
     * one such call having happened first.
     */
    lateinit var mMatrix: Matrix
    var currentState = state.NULL
    var sScale: Float = 1.0f

    private val radius = 10.0f

    var ignoreTap = true
    /**
     * Seven paints in list order; the group index stored in each Round picks its paint, so the
     * group count and the paint count must match.
     */
    private val mPaints = generateMarkerPaints(context)

    /**
     * pt is kept in the image base, not in view pixels.
     */
    data class Round(
        val pt: PointF,
        val colorInt: Int
    )

    data class Group(
        val group: ArrayList<Round>
    )

    data class Groups(
        val groups: ArrayList<Group>
    )

    private val shotGroup: Group = Group(arrayListOf())
    private val shotGroups: Groups = Groups(arrayListOf())

    fun setupShotGroups() {
        // The inclusive range 0..LAST_GROUP_INDEX creates seven groups, indices 0 to 6, one for
        // each of the seven marker paints. Every loop over groups relies on that count.
        for (i in 0..LAST_GROUP_INDEX) {
            shotGroups.groups.add(Group(arrayListOf()))
        }
    }

    /**
     * Index of the group that markRound appends to; it must stay within 0..LAST_GROUP_INDEX.
     */
    var currentGroup = 0

    private var currentRound = 0

    /**
     * Runs once per view; calling setupShotGroups again would append seven more groups that
     * hasMarkings and clearShots never visit.
     */
    init {
        setupShotGroups()
        currentGroup = 0
        currentRound = 0
    }

    private val textPaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.FILL
        strokeWidth = 2f
    }

    private val blackPaint = Paint().apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeWidth = 2f
    }

    /**
     * Handles rendering of the markings during the Mark and Remove stages. Transforms back arbitrary bases to original screen/image base.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.apply {
            when (currentState) {
                state.MARK -> {
                    for (group in shotGroups.groups) {
                        // i restarts at 0 for each group, so the drawn numbers give the order of
                        // marks within that group.
                        for ((i, round) in group.group.withIndex()) {
                            // Points are re-projected on every draw with the last matrix, so a
                            // zoom changes only mMatrix, not the stored data.
                            val pt2 = transformFromBase(round.pt.x, round.pt.y)
                            if (pt2 != null) {
                                render(pt2.x, pt2.y, canvas, i, round.colorInt)
                            }
                        }
                    }
                }
                state.REMOVE -> {
                    for (group in shotGroups.groups) {
                        for ((i, round) in group.group.withIndex()) {
                            val pt2 = transformFromBase(round.pt.x, round.pt.y)
                            if (pt2 != null) {
                                render(pt2.x, pt2.y, canvas, i, round.colorInt)
                            }
                        }
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Remove a mark.
     */
    fun removeRound(e: MotionEvent, matrix: Matrix, scale: Float) {
        if (ignoreTap) {
            return
        }
        val pt: PointF? = transformToBase(e, matrix)
        if (pt == null) { return }

            // Starts far above the 50 cutoff, so the first round checked always becomes the
            // candidate.
            var distToBestPoint: Float = 5000f
            var bestRound: Int = -1
            var bestGroup: Int = -1
            // These local counters shadow the properties of the same names, and the fields are
            // left untouched.
            var currentGroup: Int = 0
            for (group in shotGroups.groups) {
                var currentRound = 0
                for (round in group.group) {
                    // Manhattan distance in the image base; for example, a tap at (100,100) and a
                    // round at (120,130) give 20+30=50.
                    val dist = abs(round.pt.x - pt.x) + abs(round.pt.y - pt.y)

                    if (dist < distToBestPoint) {
                        distToBestPoint = dist
                        bestRound = currentRound
                        bestGroup = currentGroup
                    }
                    ++currentRound
                }
                ++currentGroup
            }

            // The test is strictly under 50, so the example distance of 50 removes nothing; on a
            // tie the earliest round found wins, since only a smaller distance replaces the
            // candidate.
            if (distToBestPoint < 50 && bestRound != -1 && bestGroup != -1) {
                shotGroups.groups[bestGroup].group.removeAt(bestRound)
            }
    }

    /**
     * Make a mark. Adds a round to the current group.
     */
    fun markRound(e: MotionEvent, matrix: Matrix, scale: Float){
        if (ignoreTap) {
            return
        }
        ++currentRound
        sScale = scale
        transformToBase(e, matrix)?.let {
            // The group index doubles as colorInt, which render later uses to index mPaints.
            shotGroups.groups[currentGroup].group.add(Round(it, currentGroup))
        }
    }

    fun hasMarkings() : Boolean {
        var numberOfShots : Int = 0
        for (i in 0..LAST_GROUP_INDEX) {
            numberOfShots += shotGroups.groups[i].group.size
        }

        return numberOfShots > 0
    }

    //Use this to keep rendered markers similar size after a zoom change of the display without manipulating the bitmap.
    fun setScale(scale: Float) {
        sScale = scale
    }

    fun clearShots() {
        for (i in 0..LAST_GROUP_INDEX) {
            shotGroups.groups[i].group.clear()
        }
    }

    /**
     * Transform from the base of image/screen to an arbitrary base (i.e. from image/screen to imageView)
     */
    private fun transformToBase(e: MotionEvent, matrix: Matrix): PointF? {
        // Kept so onDraw can map stored points back with the same matrix.
        mMatrix = matrix
        return transformToBase(e.x, e.y, matrix)

    }

    /**
     * Transform from the base of image/screen to an arbitrary base (i.e. from image/screen to imageView)
     */
    private fun transformToBase(x: Float, y: Float, matrix: Matrix): PointF? {
        val pts = floatArrayOf(x, y)
        val inverseMatrix = Matrix()
        // The inverse maps view coordinates to the image base.
        matrix.invert(inverseMatrix)
        inverseMatrix.mapPoints(pts)
        return PointF(pts[0], pts[1])
    }

    /**
     * Transform from the original base to current display base
     */
    private fun transformFromBase(x: Float, y: Float): PointF?{
        val pts = floatArrayOf(x, y)
        mMatrix.mapPoints(pts)
        return PointF(pts[0], pts[1])
    }

    // Paint for markers
    private fun generateMarkerPaints(context: Context): ArrayList<Paint> {
        val paints: ArrayList<Paint> = arrayListOf()
        paints.add(genPaint(R.color.targetscope_blue, context))
        paints.add(genPaint(R.color.targetscope_teal, context))
        paints.add(genPaint(R.color.targetscope_yellow, context))
        paints.add(genPaint(R.color.targetscope_orange, context))
        paints.add(genPaint(R.color.targetscope_red, context))
        paints.add(genPaint(R.color.targetscope_pink, context))
        paints.add(genPaint(R.color.targetscope_purple, context))
        return paints
    }

    private fun genPaint(pColor: Int, context: Context) = Paint().apply {
        style = Paint.Style.FILL
        strokeWidth = 6.0f
        color = context.getColor(pColor)
    }

    /**
     * Helper for render to view
     */
    private fun render(x: Float, y: Float, c: Canvas, i: Int, color:Int) {
        // Text size equals the circle radius, so with sScale 2 both are 20.
        textPaint.textSize = radius * sScale
        val number = i+1
        c.drawCircle(x, y, radius * sScale, mPaints[color])
        val text = number.toString()
        val bounds = Rect()
        textPaint.getTextBounds(text, 0, text.length, bounds)
        // Centers the label: half its measured width left of x, and half its bound height below y;
        // bounds.height() / 2 is integer division, so a height of 7 shifts the text by 3.
        c.drawText(text, x - textPaint.measureText(text) / 2.0f, y + bounds.height() / 2, textPaint)
        // The outline is drawn last so it sits over the fill.
        c.drawCircle(x, y, radius * sScale, blackPaint)
    }
}
