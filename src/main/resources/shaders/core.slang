// core_buffers*, gui_* and clouds; the library defines HAS_COLOR, HAS_UV0, HAS_UV1, HAS_NORMAL and GUI per key (GUI: no lighting, lightmap or fog).
#include "common.slang"

struct VertexInput {
    [[vk::location(0)]] float3 position : POSITION;
#ifdef HAS_COLOR
    [[vk::location(1)]] float4 color : COLOR0;
#endif
#ifdef HAS_UV0
    [[vk::location(2)]] float2 uv0 : TEXCOORD0;
#endif
#ifdef HAS_UV1
    [[vk::location(3)]] int2 uv1 : TEXCOORD1;
#endif
#ifdef HAS_NORMAL
    [[vk::location(4)]] float3 normal : NORMAL;
#endif
};

struct VertexOutput {
    float4 position : SV_Position;
    float4 color : COLOR0;
    float2 uv0 : TEXCOORD0;
    float2 uv1 : TEXCOORD1;
    float fogDistance : TEXCOORD2;
};

VertexOutput vertexMain(VertexInput input) {
    VertexOutput output;
    output.position = mul(mvp, float4(input.position + modelOffset, 1.0));
#ifdef HAS_COLOR
    output.color = input.color;
#else
    output.color = color;
#endif
#if defined(HAS_NORMAL) && !defined(GUI)
    if ((flags & FLAG_LIGHTING) != 0) {
        output.color.rgb *= diffuseLight(input.normal);
    }
#endif
#ifdef HAS_UV0
    output.uv0 = mul(textureMatrix, float4(input.uv0, 0.0, 1.0)).xy;
#else
    output.uv0 = float2(0.0, 0.0);
#endif
#ifdef HAS_UV1
    output.uv1 = (float2(input.uv1) + 8.0) / 256.0;
#else
    output.uv1 = (lightmapCoords + 8.0) / 256.0;
#endif
    output.fogDistance = output.position.w;
    return output;
}

float4 fragmentMain(VertexOutput input) : SV_Target {
    float4 c = input.color;
#ifdef HAS_UV0
    c *= Sampler0.Sample(Sampler0State, input.uv0);
#endif
    if (alphaCutout > 0.0 && c.a <= alphaCutout) {
        discard;
    }
    c.rgb = lerp(c.rgb, overlayColor.rgb, overlayColor.a);
#ifndef GUI
    if ((flags & FLAG_LIGHTMAP) != 0) {
        c.rgb *= Sampler2.Sample(Sampler2State, input.uv1).rgb;
    }
    c = applyFog(c, input.fogDistance);
#endif
    return c;
}
