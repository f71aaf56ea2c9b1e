// Shared by the core, gui and clouds keys: push constants as GraphiteDraw.fillPushConstants writes them.
[[vk::push_constant]] cbuffer PushConstants {
    column_major float4x4 mvp;
    float4 color;
    float4 fogColor;
    float3 modelOffset;
    float alphaCutout;
    float fogStart;
    float fogEnd;
    uint flags;
    float fogDensity;
    float2 lightmapCoords;
    float2 screenSize;
    float4 light0;
    float4 light1;
    column_major float4x4 textureMatrix;
    float4 overlayColor;
};

// Sampler0: texture unit 0; Sampler2: the light texture (names as Textures.getTextureIdx knows them).
[[vk::binding(0, 0)]] Texture2D Sampler0;
SamplerState Sampler0State;
[[vk::binding(1, 0)]] Texture2D Sampler2;
SamplerState Sampler2State;

static const uint FLAG_LIGHTING = 1;
static const uint FLAG_LIGHTMAP = 2;

float diffuseLight(float3 normal) {
    float diffuse = max(dot(normal, light0.xyz), 0.0) + max(dot(normal, light1.xyz), 0.0);
    return min(1.0, 0.4 + 0.6 * diffuse);
}

float4 applyFog(float4 c, float distance) {
    float visibility = 1.0;
    if (fogEnd > fogStart) {
        visibility = saturate((fogEnd - distance) / (fogEnd - fogStart));
    } else if (fogDensity > 0.0) {
        visibility = exp(-fogDensity * distance);
    }
    return float4(lerp(fogColor.rgb, c.rgb, visibility), c.a);
}
