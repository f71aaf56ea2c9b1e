// terrain: Sodium's chunk meshes, laid out as ShaderChunkRenderer and the Sodium DefaultShaderInterface/ChunkVertexType give them.
[[vk::push_constant]] cbuffer TerrainPushConstants {
    column_major float4x4 projection;
    column_major float4x4 modelView;
};

[[vk::binding(0, 0)]] Texture2D BlockAtlas;
SamplerState BlockAtlasState;
[[vk::binding(1, 0)]] Texture2D Lightmap;
SamplerState LightmapState;

[[vk::constant_id(0)]] const int FRAGMENT_DISCARD = 0;

struct VertexInput {
    [[vk::location(0)]] float3 position : POSITION;
    [[vk::location(1)]] float4 color : COLOR0;
    [[vk::location(2)]] float2 uv : TEXCOORD0;
    [[vk::location(3)]] float2 light : TEXCOORD1;
};

struct VertexOutput {
    float4 position : SV_Position;
    float4 color : COLOR0;
    float2 uv : TEXCOORD0;
    float2 light : TEXCOORD1;
};

VertexOutput vertexMain(VertexInput input) {
    VertexOutput output;
    output.position = mul(projection, mul(modelView, float4(input.position, 1.0)));
    output.color = input.color;
    output.uv = input.uv;
    output.light = input.light;
    return output;
}

float4 fragmentMain(VertexOutput input) : SV_Target {
    float4 c = BlockAtlas.Sample(BlockAtlasState, input.uv) * input.color;
    if (FRAGMENT_DISCARD != 0 && c.a < 0.1) {
        discard;
    }
    c.rgb *= Lightmap.Sample(LightmapState, input.light).rgb;
    return c;
}
