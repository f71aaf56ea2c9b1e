// Shared by blit and menu_blur: a full-screen triangle from the vertex index, sampling texture unit 0.
[[vk::binding(0, 0)]] Texture2D Sampler0;
SamplerState Sampler0State;

struct VertexOutput {
    float4 position : SV_Position;
    float2 uv : TEXCOORD0;
};

VertexOutput vertexMain(uint id : SV_VertexID) {
    VertexOutput output;
    output.uv = float2((id << 1) & 2, id & 2);
    // the mod's viewports are flipped (GL's y-up), so the top of the image is at clip y = 1
    output.position = float4(output.uv.x * 2.0 - 1.0, 1.0 - output.uv.y * 2.0, 0.0, 1.0);
    return output;
}
