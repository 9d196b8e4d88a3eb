/*
 * Draws a pie chart of a ReadingsSummary's bucket counts as thick 3D slices with rounded top
 * edges, using OpenGL ES 1.0 fixed-function lighting. The view is its own renderer.
 * onSurfaceChanged derives all sizes from the smaller side, sets an orthographic projection and
 * calls buildGeometry. buildGeometry turns each nonzero count into direct float buffers for top,
 * bottom, side profile and two end caps. onDrawFrame draws those buffers slice by slice, each
 * shifted out along its bisector, and draws nothing until a build has set ready.
 */
package com.fennenex.app.chart;

import android.content.Context;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import com.fennenex.lib.readings.ReadingsSummary;

public class GraphView3 extends GLSurfaceView implements GLSurfaceView.Renderer {

	/**
	 * Angular steps per unit of count, set to 3 in onSurfaceChanged.
	 */
	private float sliceScale;
	/**
	 * Radians per angular step; one count unit spans 3 steps, about 0.0628 rad, so counts summing
	 * to 100 close the circle.
	 */
	private float angleStep;
	/**
	 * The top face is inset by this much, and it is the radius of the quarter-round edge.
	 */
	private float rimWidth;
	private float radius;
	/**
	 * Slice thickness: the bottom lies at z = -depth and the top at z = 0.
	 */
	private float depth;
	private float scale;
	/**
	 * Subdivisions of the quarter-round edge profile (15); buildGeometry and onDrawFrame shadow it
	 * with a local per-slice step count, so this.arcSteps always means the edge profile.
	 */
	private int arcSteps;
	private float edgeStep;
	private ReadingsSummary data;
	private boolean ready;

	/**
	 * Per-bucket buffers indexed by bucket number; each array holds four, so a summary with more
	 * than four buckets fails with an index error while building.
	 */
	private FloatBuffer[] topVertices;
	private FloatBuffer[] bottomVertices;
	private FloatBuffer[] startCapVertices;
	private FloatBuffer[] endCapVertices;
	/**
	 * For each of the slice's arcSteps+1 angular positions, this.arcSteps+2 profile points: bottom
	 * rim, that point raised to z = -rimWidth, the rounded-edge points, then the top rim point.
	 */
	private FloatBuffer[] sideVertices;
	/**
	 * One unit normal per side vertex, in the same order as sideVertices.
	 */
	private float[][] sideNormals;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Set once onSurfaceChanged has computed sizes; buildGeometry does nothing before that.
	 */
	private boolean sizeReady;

	public GraphView3(Context context) {
		super(context);

		topVertices = new FloatBuffer[4];
		bottomVertices = new FloatBuffer[4];
		startCapVertices = new FloatBuffer[4];
		endCapVertices = new FloatBuffer[4];
		sideVertices = new FloatBuffer[4];
		sideNormals = new float[4][];

		sizeReady = false;
		setRenderer(this);
		// Mode 0 is RENDERMODE_WHEN_DIRTY, so frames are drawn only on requestRender or surface
		// changes; the call must follow setRenderer, which creates the render thread it
		// configures.
		setRenderMode(0);
	}

	/**
	 * onSurfaceChanged always follows surface creation and sets all GL state, so nothing is needed
	 * here.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {

		viewWidth = width;
		viewHeight = height;

		// Sizes follow the smaller side so the pie fits either orientation; a 480x800 view gives
		// scale 1.5, rimWidth 7.5, radius 216 and depth 75.
		int size = Math.min(width, height);
		float fSize = (float) size;
		scale = fSize / 320.0f;

		rimWidth = 5 * scale;
		sliceScale = 3;
		// About a hundredth of a full circle per unit, split into sliceScale steps
		angleStep = (float) (0.06283185166739451 / sliceScale);
		radius = fSize * 0.45f;
		depth = 50 * scale;

		arcSteps = 15;
		// A quarter turn in 15 steps of 6 degrees each, for the rounded edge.
		edgeStep = (float) (Math.PI / 2.0) / arcSteps;
		
		sizeReady = true;
		
		GLES10.glViewport(0, 0, viewWidth, viewHeight);

		GLES10.glMatrixMode(GL10.GL_PROJECTION);
		GLES10.glLoadIdentity();
		// One unit per pixel with the origin at the view centre; geometry farther than radius in z
		// is clipped.
		GLES10.glOrthof(-viewWidth / 2, viewWidth / 2, -viewHeight / 2,
				viewHeight / 2, -radius, radius);
		GLES10.glMatrixMode(GL10.GL_MODELVIEW);
		GLES10.glLoadIdentity();

		GLES10.glEnable(GL10.GL_LIGHTING);
		GLES10.glEnable(GL10.GL_BLEND);
		GLES10.glEnable(GL10.GL_SMOOTH);
		GLES10.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		// Lifts the chart 20 pixels; it stays in the modelview matrix, so the lights and pushes in
		// onDrawFrame build on it.
		GLES10.glTranslatef(0, 20, 0);

		// Geometry depends on the sizes computed above, so it is rebuilt on every size change.
		buildGeometry();
	}

	public void buildGeometry() {

		// Cleared first so an early return, or a build in progress, leaves drawing disabled.
		ready = false;

		if (sizeReady == false)
			return;

		if (data == null)
			return;

		float x, y, z;
		float startAngle;

		startAngle = 0;

		// startAngle carries each slice's end angle to the next, so slices run counterclockwise
		// from angle 0 in bucket order; zero counts take no angle.
		for (int bucket = 0; bucket < data.getBucketCounts().size(); bucket++) {

			int value = (Integer) data.getBucketCounts().elementAt(bucket);
			if (value == 0)
				continue;

			// Local step count shadowing the field; a count of 25 gives 75 steps of about 0.0209
			// rad, a quarter circle. A negative count makes the buffer size negative and
			// allocateDirect throws.
			int arcSteps = (int) (value * sliceScale);

			// Top and bottom
			int bufSize = (arcSteps + 2) * 3 * 4;
			// A centre vertex plus arcSteps+1 rim vertices, three 4-byte floats each, in the
			// native order GL reads.
			ByteBuffer byteBuf = ByteBuffer.allocateDirect(bufSize);
			byteBuf.order(ByteOrder.nativeOrder());
			bottomVertices[bucket] = byteBuf.asFloatBuffer();

			byteBuf = ByteBuffer.allocateDirect(bufSize);
			byteBuf.order(ByteOrder.nativeOrder());
			topVertices[bucket] = byteBuf.asFloatBuffer();

			// All puts below are absolute, so the position stays at 0, where the GL pointer calls
			// start reading.
			topVertices[bucket].mark();
			bottomVertices[bucket].mark();
			int index = 0;

			// Center
			bottomVertices[bucket].put(index, 0);
			bottomVertices[bucket].put(index + 1, 0);
			bottomVertices[bucket].put(index + 2, -depth);

			topVertices[bucket].put(index, 0);
			topVertices[bucket].put(index + 1, 0);
			topVertices[bucket].put(index + 2, 0);

			float angle = startAngle;
			float angleStep = this.angleStep;
			// The top face is inset so the rounded edge can fill the gap out to the full radius.
			float r = radius - rimWidth;
			index = 3;
			for (int i = 0; i < arcSteps + 1; i++) {

				x = (float) Math.cos(angle);
				y = (float) Math.sin(angle);

				topVertices[bucket].put(index, r * x);
				bottomVertices[bucket].put(index, radius * x);

				topVertices[bucket].put(index + 1, r * y);
				bottomVertices[bucket].put(index + 1, radius * y);

				topVertices[bucket].put(index + 2, topVertices[bucket]
						.get(2));
				bottomVertices[bucket].put(index + 2, bottomVertices[bucket]
						.get(2));

				angle += angleStep;
				index += 3;
			}

			// The loop steps once past the last rim vertex; stepping back leaves angle at the
			// slice end, startAngle + arcSteps*angleStep.
			angle -= angleStep;

			// Sides
			bufSize = (this.arcSteps + 2) * (arcSteps + 1) * 3;
			// With 75 steps this is 76 positions * 17 points * 3 = 3876 floats.
			sideNormals[bucket] = new float[bufSize];

			bufSize = bufSize * 4;
			byteBuf = ByteBuffer.allocateDirect(bufSize);
			byteBuf.order(ByteOrder.nativeOrder());
			sideVertices[bucket] = byteBuf.asFloatBuffer();

			// Caps
			bufSize = (this.arcSteps + 4) * 3 * 4;
			// Each cap fan holds bottom centre, one 17-point profile and top centre:
			// this.arcSteps+4 = 19 vertices.
			byteBuf = ByteBuffer.allocateDirect(bufSize);
			byteBuf.order(ByteOrder.nativeOrder());
			startCapVertices[bucket] = byteBuf.asFloatBuffer();

			bufSize = (this.arcSteps + 4) * 3 * 4;
			byteBuf = ByteBuffer.allocateDirect(bufSize);
			byteBuf.order(ByteOrder.nativeOrder());
			endCapVertices[bucket] = byteBuf.asFloatBuffer();

			float real, imaginary, baseZ;
			float arcAngle;
			float edgeAngle;

			// Equals this slice's startAngle; it follows the current angular position for the
			// normals.
			edgeAngle = angle - arcSteps * angleStep;
			index = 0;
			// Starts at the first rim vertex, past the centre; each pass rewinds 3 after each read
			// to reuse the same rim vertex and ends 3 floats further on.
			int rimIndex = 3;
			int normalIndex = 0;
			// Raising the bottom rim by depth - rimWidth puts the wall top at z = -rimWidth, one
			// edge radius below the top face.
			float depth2 = depth - rimWidth;

			for (int i = 0; i < arcSteps + 1; i++) {

				sideVertices[bucket].put(index++, bottomVertices[bucket]
						.get(rimIndex++));
				sideVertices[bucket].put(index++, bottomVertices[bucket]
						.get(rimIndex++));
				sideVertices[bucket].put(index++, bottomVertices[bucket]
						.get(rimIndex++));

				// Normal
				sideNormals[bucket][normalIndex++] = (float) Math
						.cos(edgeAngle);
				sideNormals[bucket][normalIndex++] = (float) Math
						.sin(edgeAngle);
				sideNormals[bucket][normalIndex++] = 0f;

				rimIndex -= 3;
				sideVertices[bucket].put(index++, bottomVertices[bucket]
						.get(rimIndex++));
				sideVertices[bucket].put(index++, bottomVertices[bucket]
						.get(rimIndex++));
				sideVertices[bucket].put(index++, bottomVertices[bucket]
						.get(rimIndex++) + depth2);

				// Normal
				sideNormals[bucket][normalIndex++] = (float) Math
						.cos(edgeAngle);
				sideNormals[bucket][normalIndex++] = (float) Math
						.sin(edgeAngle);
				sideNormals[bucket][normalIndex++] = 0f;

				rimIndex -= 3;
				real = topVertices[bucket].get(rimIndex++);
				imaginary = topVertices[bucket].get(rimIndex++);
				baseZ = bottomVertices[bucket].get(rimIndex++) + depth2;

				// Starting at one edgeStep and stopping after this.arcSteps-1 points skips 0 and
				// 90 degrees, already supplied by the raised wall point (radius at z = -rimWidth)
				// and the top rim vertex (z = 0).
				arcAngle = edgeStep;
				for (int j = 0; j < this.arcSteps - 1; j++) {

					x = rimWidth * (float) Math.cos(arcAngle)
							* (float) Math.cos(edgeAngle);
					y = rimWidth * (float) Math.sin(edgeAngle)
							* (float) Math.cos(arcAngle);
					z = rimWidth * (float) Math.sin(arcAngle);

					sideVertices[bucket].put(index++, x + real);
					sideVertices[bucket].put(index++, y + imaginary);
					sideVertices[bucket].put(index++, z + baseZ);

					// The same direction without the rimWidth factor, so it is unit length and
					// turns from radial to vertical.
					sideNormals[bucket][normalIndex++] = (float) Math
							.cos(arcAngle) * (float) Math.cos(edgeAngle);
					sideNormals[bucket][normalIndex++] = (float) Math
							.sin(edgeAngle) * (float) Math.cos(arcAngle);
					sideNormals[bucket][normalIndex++] = (float) Math
							.sin(arcAngle);

					arcAngle += edgeStep;
				}

				rimIndex -= 3;
				sideVertices[bucket].put(index++, topVertices[bucket]
						.get(rimIndex++));
				sideVertices[bucket].put(index++, topVertices[bucket]
						.get(rimIndex++));
				sideVertices[bucket].put(index++, topVertices[bucket]
						.get(rimIndex++));

				// Normals
				sideNormals[bucket][normalIndex++] = 0;
				sideNormals[bucket][normalIndex++] = 0;
				sideNormals[bucket][normalIndex++] = 1;

				// Must advance exactly as angle did in the rim loop so normals match the vertices.
				edgeAngle += angleStep;

				// Start cap
				if (i == 0) {

					// The first profile is complete at this point, so the start cap copies its 17
					// points from index 0.
					startCapVertices[bucket].put(0, bottomVertices[bucket]
							.get(0));
					startCapVertices[bucket].put(1, bottomVertices[bucket]
							.get(1));
					startCapVertices[bucket].put(2, bottomVertices[bucket]
							.get(2));

					int capIndex = 3;
					int sourceIndex = 0;
					for (int k = 0; k < this.arcSteps + 2; k++) {

						startCapVertices[bucket].put(capIndex++,
								sideVertices[bucket].get(sourceIndex++));
						startCapVertices[bucket].put(capIndex++,
								sideVertices[bucket].get(sourceIndex++));
						startCapVertices[bucket].put(capIndex++,
								sideVertices[bucket].get(sourceIndex++));
					}

					startCapVertices[bucket].put(capIndex++, topVertices[bucket]
							.get(0));
					startCapVertices[bucket].put(capIndex++, topVertices[bucket]
							.get(1));
					startCapVertices[bucket].put(capIndex++, topVertices[bucket]
							.get(2));
				}

				// End Cap
				else if (i == arcSteps) {

					endCapVertices[bucket]
							.put(0, bottomVertices[bucket].get(0));
					endCapVertices[bucket]
							.put(1, bottomVertices[bucket].get(1));
					endCapVertices[bucket]
							.put(2, bottomVertices[bucket].get(2));

					int capIndex = 3;
					// Profile k starts at k*17*3 floats; the last one, k = arcSteps, was just
					// written on this pass.
					int sourceIndex = (this.arcSteps + 2) * arcSteps * 3;
					for (int k = 0; k < this.arcSteps + 2; k++) {

						endCapVertices[bucket].put(capIndex++, sideVertices[bucket]
								.get(sourceIndex++));
						endCapVertices[bucket].put(capIndex++, sideVertices[bucket]
								.get(sourceIndex++));
						endCapVertices[bucket].put(capIndex++, sideVertices[bucket]
								.get(sourceIndex++));
					}

					endCapVertices[bucket].put(capIndex++, topVertices[bucket]
							.get(0));
					endCapVertices[bucket].put(capIndex++, topVertices[bucket]
							.get(1));
					endCapVertices[bucket].put(capIndex++, topVertices[bucket]
							.get(2));
				}
			}

			startAngle = angle;
		}

		ready = true;
	}

	/**
	 * Only stores the summary; buffers and ready keep their old state until buildGeometry runs,
	 * and no frame is requested.
	 */
	public void setData(ReadingsSummary newData) {
		data = newData;
	}

	@Override
	public void onDrawFrame(GL10 gl) {

		// Nothing is cleared either, so the surface keeps its old contents until a build
		// completes.
		if (ready == false)
			return;

		// Back faces are culled, so each part sets glFrontFace to match its winding as seen from
		// outside.
		GLES10.glEnable(GL10.GL_CULL_FACE);
		GLES10.glCullFace(GL10.GL_BACK);
		GLES10.glEnable(GL10.GL_DEPTH_TEST);

		GLES10.glClearColor(0.2f, 0.2f, 0.2f, 1.0f);
		GLES10.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		GLES10.glShadeModel(GL10.GL_SMOOTH);

		GLES10.glEnable(GL10.GL_LIGHT0);

		float[][] ambient = { { 0.38f, 0.54f, 0.00f, 1.00f },
				{ 0.22f, 0.40f, 0.00f, 1.00f }, { 0.82f, 0.40f, 0.00f, 1.00f },
				{ 1.00f, 0.00f, 0.00f, 1.00f } };

		float[][] diffuse = { { 0.61f, 0.39f, 0.00f, 1.00f },
				{ 0.30f, 0.56f, 0.29f, 1.00f }, { 0.44f, 0.71f, 0.65f, 1.00f },
				{ 1.00f, 0.74f, 0.60f, 1.00f } };

		float[][] specular = { { 0.01f, 0.03f, 0.01f, 1.00f },
				{ 0.01f, 0.03f, 0.01f, 1.00f }, { 0.01f, 0.03f, 0.01f, 1.00f },
				{ 0.01f, 0.03f, 0.01f, 1.00f } };

		GLES10.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, 10);

		// Setup light sources
		float[] light = { 0, 0, 250, 1 };
		// Positions pass through the current modelview, set before the tilt, so lights stay fixed
		// while the pie turns; w = 1 makes them point lights.
		GLES10.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, light, 0);

		light = new float[] { 250, -250, 250, 1 };
		GLES10.glLightfv(GL10.GL_LIGHT1, GL10.GL_POSITION, light, 0);

		light = new float[] { 0.98f, 0.98f, 0.80f, 1 };
		GLES10.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, light, 0);

		light = new float[] { 0.98f, 0.98f, 0.80f, 1 };
		GLES10.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, light, 0);

		light = new float[] { 0.99f, 0.99f, 0.80f, 1 };
		GLES10.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPECULAR, light, 0);

		light = new float[] { 0.08f, 1.00f, 0.00f, 1.00f };
		GLES10.glLightfv(GL10.GL_LIGHT1, GL10.GL_AMBIENT, light, 0);

		light = new float[] { 0.08f, 1.00f, 0.00f, 1.00f };
		GLES10.glLightfv(GL10.GL_LIGHT1, GL10.GL_DIFFUSE, light, 0);

		light = new float[] { 1.00f, 1.00f, 1.00f, 1.00f };
		GLES10.glLightfv(GL10.GL_LIGHT1, GL10.GL_SPECULAR, light, 0);

		// The tilt: -70 degrees about y, then 90 degrees about the (-1,0,-1) axis, which GL
		// normalizes.
		float modelRotationY = -70;
		float modelRotateY = 90;

		float offset = 6 * scale;

		GLES10.glPushMatrix();
		GLES10.glRotatef(modelRotationY, 0, 1, 0);

		GLES10.glPushMatrix();
		GLES10.glRotatef(modelRotateY, -1, 0, -1);

		// These three pushes match the three pops at the end; each slice adds and removes one more
		// level.
		GLES10.glPushMatrix();

		float startAngle = 0;
		float endAngle = 0;

		for (int bucket = 0; bucket < data.getBucketCounts().size(); bucket++) {

			if (bucket != 1)
				GLES10.glDisable(GL10.GL_LIGHT1);

			int value = (Integer) data.getBucketCounts().elementAt(bucket);
			if (value == 0)
				continue;

			// Computed as in buildGeometry, so vertex counts match the stored buffers.
			int arcSteps = (int) (value * sliceScale);

			int colorNum = bucket % 4;

			GLES10.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT,
					ambient[colorNum], 0);
			GLES10.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE,
					diffuse[colorNum], 0);
			GLES10.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR,
					specular[colorNum], 0);

			// Replaces the shininess of 10 set above; GL ES allows 0 to 128.
			GLES10.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, 127);

			endAngle = arcSteps * angleStep + startAngle;

			// start pieslice
			GLES10.glPushMatrix();
			// With start 0 and 75 steps, midAngle is about 0.785, so the slice moves
			// offset*(0.707, 0.707).
			float midAngle = (angleStep * arcSteps + 0) / 2.0f + startAngle;
			GLES10.glTranslatef((float) Math.cos(midAngle) * offset,
					(float) Math.sin(midAngle) * offset, 0);

			GLES10.glFrontFace(GL10.GL_CCW);
			GLES10.glEnableClientState(GL10.GL_VERTEX_ARRAY);

			// Top
			GLES10.glNormal3f(0, 0, 1);
			// No normal array is enabled here, so the single normal applies to the whole fan.
			GLES10.glVertexPointer(3, GL10.GL_FLOAT, 0, topVertices[bucket]);
			GLES10.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, arcSteps + 1 + 1);

			// Bottom
			GLES10.glFrontFace(GL10.GL_CW);
			// The same vertex order seen from below appears clockwise, so the front face flips.
			GLES10.glNormal3f(0, 0, -1);
			GLES10.glVertexPointer(3, GL10.GL_FLOAT, 0, bottomVertices[bucket]);
			GLES10.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, arcSteps + 1 + 1);

			// Sides
			int index = 0;
			FloatBuffer sideVertexBuffer = null;
			FloatBuffer sideNormalBuffer = null;
			ByteBuffer byteBuffer = null;
			// One strip per gap between neighbouring profile points, 16 for 17 points, zigzagging
			// along the arc between points i and i+1; buffers are allocated again for each strip
			// and frame.
			for (int i = 0; i < this.arcSteps + 1; i++) {

				index = i * 3;
				int bufSize = ((arcSteps + 1) * 2) * 3 * 4;

				byteBuffer = ByteBuffer.allocateDirect(bufSize);
				byteBuffer.order(ByteOrder.nativeOrder());
				sideVertexBuffer = byteBuffer.asFloatBuffer();

				byteBuffer = ByteBuffer.allocateDirect(bufSize);
				byteBuffer.order(ByteOrder.nativeOrder());
				sideNormalBuffer = byteBuffer.asFloatBuffer();

				sideVertexBuffer.mark();
				sideNormalBuffer.mark();
				int j = 0;

				for (int k = 0; k < arcSteps + 1; k++) {

					// Two neighbouring vertices of this arc step
					for (int m = 0; m < 6; m++) {
						// Six floats cover points i and i+1; with the 45 added after, index moves
						// 51 = 17*3 floats, to the same point in the next profile.
						sideVertexBuffer.put(j, sideVertices[bucket].get(index));
						sideNormalBuffer.put(j, sideNormals[bucket][index]);
						j++;
						index++;
					}

					// Next arc step
					index += this.arcSteps * 3;
				}

				sideVertexBuffer.reset();
				sideNormalBuffer.reset();

				// Only the sides use per-vertex normals; disabling the array after the draw lets
				// the caps use glNormal3f.
				GLES10.glEnableClientState(GL10.GL_NORMAL_ARRAY);
				GLES10.glFrontFace(GL10.GL_CW);
				GLES10.glNormalPointer(GL10.GL_FLOAT, 0, sideNormalBuffer);
				GLES10.glVertexPointer(3, GL10.GL_FLOAT, 0, sideVertexBuffer);
				GLES10.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, (arcSteps + 1) * 2);
				GLES10.glDisableClientState(GL10.GL_NORMAL_ARRAY);
			}

			// Pre start cap
			float preStartAngle = endAngle - arcSteps * angleStep;
			// preStartAngle equals startAngle; the start cap faces 90 degrees clockwise of it,
			// away from the slice.
			GLES10.glFrontFace(GL10.GL_CCW);
			GLES10.glNormal3f((float) Math.cos(preStartAngle - (float) (Math.PI / 2)),
					(float) Math.sin(preStartAngle - (float) (Math.PI / 2)), 0);
			GLES10.glVertexPointer(3, GL10.GL_FLOAT, 0, startCapVertices[bucket]);
			GLES10.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, this.arcSteps + 4);

			// Post end cap
			GLES10.glFrontFace(GL10.GL_CW);
			// The end cap faces 90 degrees counterclockwise of endAngle; seen from that side its
			// fan is clockwise.
			GLES10.glNormal3f((float) Math.cos(endAngle + (float) (Math.PI / 2)),
					(float) Math.sin(endAngle + (float) (Math.PI / 2)), 0);
			GLES10.glVertexPointer(3, GL10.GL_FLOAT, 0, endCapVertices[bucket]);
			GLES10.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, this.arcSteps + 4);

			// Drops this slice's bisector shift before the next slice.
			GLES10.glPopMatrix();

			startAngle = endAngle;
		}

		GLES10.glPopMatrix();
		GLES10.glPopMatrix();
		GLES10.glPopMatrix();
	}
}
