/*
 * Draws an animated status badge: an expanding, fading wave ring, three rotating rings with dots,
 * drifting particles, and a pulsing shield with a tick for secure or a cross otherwise. Three
 * infinite ValueAnimators write the wave radius, rotation angle and pulse scale into fields and
 * call invalidate, and onDraw reads those fields each frame. onSizeChanged sets the center and
 * radius that all geometry scales from, then starts the animators and refills the particle list.
 * The rotation animator also steps the particles, and setSecureState swaps colors and rebuilds the
 * particles.
 */
package com.OBRENEX.YSD.PDB.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

/**
 * 安全动画视图
 * 显示安全状态的动画效果
 */
class SecurityAnimationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * No color here; onDraw sets it each frame from how far the wave has spread.
     */
    private val wavePaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f
        isAntiAlias = true
    }

    private val shieldPaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
        color = Color.parseColor("#00FF88") // 安全绿色
    }

    /**
     * Shared by the rings and their dots; onDraw overwrites its alpha per ring.
     */
    private val energyPaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f
        isAntiAlias = true
        color = Color.parseColor("#00D4FF") // 能量蓝
    }

    private val particlePaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    /**
     * Written by the animator listeners and read by onDraw, so each frame shows the latest values.
     */
    private var waveRadius = 0f
    private var rotationAngle = 0f
    private var pulseScale = 1f
    private var isSecure = false
    private var centerX = 0f
    private var centerY = 0f
    /**
     * One quarter of the view's smaller side; every ring, the shield and the particle spawn
     * distance scale from it.
     */
    private var radius = 0f

    private var waveAnimator: ValueAnimator? = null
    private var rotationAnimator: ValueAnimator? = null
    private var pulseAnimator: ValueAnimator? = null

    private val particles = mutableListOf<Particle>()
    private val maxParticles = 20

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        centerX = w / 2f
        centerY = h / 2f
        // Example: a 400 by 300 view gives center (200, 150) and radius 75.
        radius = minOf(w, h) / 4f
        // Must follow the radius assignment, because the wave animator's end value is derived from
        // radius.
        startAnimations()
        initParticles()
    }

    private fun startAnimations() {
        // 波浪动画
        waveAnimator?.cancel()
        // The wave runs from 0 to 1.5 radius (112.5 for radius 75), then restarts from 0 on each
        // repeat.
        waveAnimator = ValueAnimator.ofFloat(0f, radius * 1.5f).apply {
            duration = 2000
            repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { animation ->
                waveRadius = animation.animatedValue as Float
                invalidate()
            }
            start()
        }

        // 旋转动画
        rotationAnimator?.cancel()
        rotationAnimator = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 8000
            repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { animation ->
                rotationAngle = animation.animatedValue as Float
                // Particles advance only on rotation frames, by a fixed step rather than the real
                // elapsed time.
                updateParticles()
                invalidate()
            }
            start()
        }

        // 脉冲动画
        pulseAnimator?.cancel()
        // REVERSE makes the scale go 0.8 to 1.2 and back, so one full pulse takes 3000 ms.
        pulseAnimator = ValueAnimator.ofFloat(0.8f, 1.2f).apply {
            duration = 1500
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { animation ->
                pulseScale = animation.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    private fun initParticles() {
        // Cleared first, because addParticle refuses to add once the list holds maxParticles.
        particles.clear()
        repeat(maxParticles) {
            addParticle()
        }
    }

    private fun addParticle() {
        // Caps the list at maxParticles (20).
        if (particles.size >= maxParticles) return

        val angle = Math.random() * 2 * Math.PI
        // Spawn distance is 0.5 to 1.0 radius from the center, e.g. 37.5 to 75 for radius 75.
        val distance = radius * (Math.random() * 0.5 + 0.5)
        val x = centerX + (Math.cos(angle) * distance).toFloat()
        val y = centerY + (Math.sin(angle) * distance).toFloat()
        // Speed is in pixels per second: updateParticles multiplies it by 0.016, so 50 to 150
        // moves 0.8 to 2.4 pixels per step.
        val speed = 50f + Math.random().toFloat() * 100f
        // 速度方向
        val direction = Math.random() * 2 * Math.PI
        val vx = (Math.cos(direction) * speed).toFloat()
        val vy = (Math.sin(direction) * speed).toFloat()
        // Life is in milliseconds; each step removes 16, so 1000 ms lasts about 63 steps.
        val life = 1000f + Math.random().toFloat() * 2000f
        // The color is fixed when the particle is created, so a state change reaches particles
        // only through initParticles.
        val color = if (isSecure) Color.parseColor("#00FF88") else Color.parseColor("#FF6B6B")

        particles.add(Particle(x, y, vx, vy, life, life, color))
    }

    private fun updateParticles() {
        val deltaTime = 0.016f // 约60fps
        // The lambda both advances each particle and returns true to drop the particles whose life
        // has run out.
        particles.removeAll { particle ->
            particle.life -= deltaTime * 1000f
            particle.x += particle.vx * deltaTime
            particle.y += particle.vy * deltaTime

            // 更新粒子颜色（淡出）
            val alpha = ((particle.life / particle.maxLife) * 255).toInt().coerceIn(0, 255)
            particle.color = Color.argb(
                alpha,
                Color.red(particle.color),
                Color.green(particle.color),
                Color.blue(particle.color)
            )

            particle.life <= 0
        }

        // 补充新粒子
        while (particles.size < maxParticles / 2) {
            // Refills only up to half the cap (10), so once the first twenty expire the count
            // stays near ten.
            addParticle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // 绘制波浪（随扩散渐隐）
        val waveAlpha = ((1f - (waveRadius / (radius * 1.5f))) * 255).toInt().coerceIn(0, 255)
        // Alpha is 255 at the center and falls to 0 at full spread; halfway (56.25 of 112.5) gives
        // 127.
        wavePaint.color = Color.argb(waveAlpha, 0, 212, 255)
        canvas.drawCircle(centerX, centerY, waveRadius, wavePaint)

        // 绘制旋转能量环（多层）
        canvas.save()
        // Rotates about the center for the rings only; restore comes before the particles are
        // drawn, so they are not rotated.
        canvas.rotate(rotationAngle, centerX, centerY)

        for (i in 1..3) {
            // The rings sit at 0.8, 1.0 and 1.2 radius, with alpha 80, 60 and 40.
            val ringRadius = radius * (0.6f + i * 0.2f)
            val alpha = (100 - i * 20).coerceIn(0, 100)
            energyPaint.alpha = alpha

            // 绘制能量环
            canvas.drawCircle(centerX, centerY, ringRadius, energyPaint)

            // 绘制环上的光点
            val dotCount = 8
            for (j in 0 until dotCount) {
                // Dots are spaced 45 degrees apart; the extra half angle on top of the canvas
                // rotation turns them at 1.5 times the ring rate.
                val angle = (j * 360f / dotCount + rotationAngle * 0.5f).toDouble()
                val dotX = centerX + (Math.cos(Math.toRadians(angle)).toFloat() * ringRadius)
                val dotY = centerY + (Math.sin(Math.toRadians(angle)).toFloat() * ringRadius)
                energyPaint.alpha = alpha
                // energyPaint is a stroke, so each dot is a hollow circle of radius 4.
                canvas.drawCircle(dotX, dotY, 4f, energyPaint)
            }
        }

        canvas.restore()

        // 绘制粒子效果
        particles.forEach { particle ->
            particlePaint.color = particle.color
            canvas.drawCircle(particle.x, particle.y, 3f, particlePaint)
        }

        // 绘制中心安全盾牌（带脉冲效果）
        canvas.save()
        // Scales about the center, so the shield and its mark pulse together until the restore at
        // the end.
        canvas.scale(pulseScale, pulseScale, centerX, centerY)

        // 绘制盾牌形状
        val path = Path()
        // The shield tip is 0.6 radius above the center, the bottom point 0.6 radius below, and
        // the sides 0.4 radius out.
        path.moveTo(centerX, centerY - radius * 0.6f)
        path.lineTo(centerX - radius * 0.4f, centerY - radius * 0.2f)
        path.lineTo(centerX - radius * 0.4f, centerY + radius * 0.3f)
        path.lineTo(centerX, centerY + radius * 0.6f)
        path.lineTo(centerX + radius * 0.4f, centerY + radius * 0.3f)
        path.lineTo(centerX + radius * 0.4f, centerY - radius * 0.2f)
        path.close()

        // 盾牌背景
        shieldPaint.color = if (isSecure) Color.parseColor("#00FF88") else Color.parseColor("#FF6B6B")
        // The fill uses alpha 200; the outline drawn next uses full alpha.
        shieldPaint.alpha = 200
        canvas.drawPath(path, shieldPaint)

        // 盾牌边框
        shieldPaint.style = Paint.Style.STROKE
        shieldPaint.strokeWidth = 3f
        shieldPaint.alpha = 255
        canvas.drawPath(path, shieldPaint)
        // shieldPaint persists across frames, so the next fill needs its style set back.
        shieldPaint.style = Paint.Style.FILL

        // 盾牌中央绘制对号或X
        val statusPaint = Paint().apply {
            style = Paint.Style.STROKE
            strokeWidth = 6f
            color = Color.WHITE
            strokeCap = Paint.Cap.ROUND
            isAntiAlias = true
        }

        // The mark uses center-relative offsets; the canvas scale applies the pulse to it.
        if (isSecure) {
            // 对号
            // 对号的左侧线
            canvas.drawLine(
                centerX - radius * 0.15f,
                centerY,
                centerX - radius * 0.05f,
                centerY + radius * 0.1f,
                statusPaint
            )
            // 对号的右侧线
            canvas.drawLine(
                centerX - radius * 0.05f,
                centerY + radius * 0.1f,
                centerX + radius * 0.15f,
                centerY - radius * 0.1f,
                statusPaint
            )
        } else {
            // X号
            val crossSize = radius * 0.1f
            canvas.drawLine(
                centerX - crossSize,
                centerY - crossSize,
                centerX + crossSize,
                centerY + crossSize,
                statusPaint
            )
            canvas.drawLine(
                centerX + crossSize,
                centerY - crossSize,
                centerX - crossSize,
                centerY + crossSize,
                statusPaint
            )
        }

        canvas.restore()
    }

    /**
     * 设置安全状态
     */
    fun setSecureState(secure: Boolean) {
        isSecure = secure
        // Rebuilds the particles so their colors match the new state; the shield reads isSecure on
        // every draw.
        initParticles() // 重新初始化粒子
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A view reattached at the same size gets no onSizeChanged, so the animators cancelled at
        // detach start again here. Before the first size change there are none yet.
        waveAnimator?.start()
        rotationAnimator?.start()
        pulseAnimator?.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelled so no update listener keeps invalidating the view while it is detached.
        waveAnimator?.cancel()
        rotationAnimator?.cancel()
        pulseAnimator?.cancel()
    }

    /**
     * 粒子类
     */
    data class Particle(
        var x: Float,
        var y: Float,
        var vx: Float, // X方向速度
        var vy: Float, // Y方向速度
        var life: Float,
        var maxLife: Float,
        var color: Int
    )
}
