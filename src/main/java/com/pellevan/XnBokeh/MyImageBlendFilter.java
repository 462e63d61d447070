package com.pellevan.XnBokeh;

import jp.co.cyberagent.android.gpuimage.GPUImageMixBlendFilter;

/**
 * The texture (second input) SCREEN-blended over the camera frame, as the picture path blends it,
 * mixed in by setMix (0.0 to 1.0).
 */
public class MyImageBlendFilter extends GPUImageMixBlendFilter {
	public static final String SCREEN_BLEND_FRAGMENT_SHADER = "" +
			"varying highp vec2 textureCoordinate;\n" +
			"varying highp vec2 textureCoordinate2;\n" +
			"uniform sampler2D inputImageTexture;\n" +
			"uniform sampler2D inputImageTexture2;\n" +
			"uniform lowp float mixturePercent;\n" +
			"void main()\n" +
			"{\n" +
			"    mediump vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
			"    mediump vec4 texture = texture2D(inputImageTexture2, textureCoordinate2);\n" +
			"    mediump vec3 screen = vec3(1.0) - (vec3(1.0) - texture.rgb) * (vec3(1.0) - base.rgb);\n" +
			"    gl_FragColor = vec4(mix(base.rgb, screen, mixturePercent), base.a);\n" +
			"}";

	public MyImageBlendFilter() {
		super(SCREEN_BLEND_FRAGMENT_SHADER, 1.0f);
	}
}
