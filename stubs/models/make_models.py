#!/usr/bin/env python3
"""Writes tiny STAND-IN models into src/main/assets/, plus models.json with their SHA-256.

These are not the real SFace or MiniFASNet models (those can't be fetched here). They have the
real models' inputs and outputs and compute something simple but real from the pixels, so the
app's loading, hashing, preprocessing and decision code can run end to end:

- sface.onnx: float 1x3x112x112 (raw 0..255 RGB planes) -> 1x128. Mean of the three channels,
  the face's interior (rows 20..99, columns 24..87 of the aligned face, inside the face oval, so
  the outline and background every face shares don't dominate), 5x8 average pooling to a 16x8
  grid (128 cells), flattened, minus its own mean: the interior's pooled brightness pattern less
  its mean. Same face -> same embedding; differently patterned faces -> clearly different ones.
- MiniFASNetV2.onnx, MiniFASNetV1SE.onnx: float 1x3x80x80 (raw 0..255 BGR planes) -> 1x3 logits.
  d = root-mean-square deviation of each channel from that channel's mean (the crop's contrast;
  a flat crop of any colour gives d = 0; unlike the mean absolute deviation it stays high for a
  face that fills only a small part of the 4.0x crop); logits = [0, A*d - B, 0], class 1 = live.
  Softmax class 1 = e^z / (e^z + 2): 0.5 at d = 9, about 0.9 at d = 14, above 0.99 at d = 20;
  d = 5 (a flat crop with camera-like noise) gives about 0.15.

The output is deterministic (no random weights): running this again writes the same bytes.
Needs Debian's python3-onnx and python3-numpy. Run: python3 stubs/models/make_models.py
"""
import hashlib
import json
import os

import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

OPSET = 13
PIPELINE = "sface-2021dec-mlkit5-v1"
ASSETS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..", "src", "main", "assets")


def model(name, nodes, inputs, outputs, initializers):
    graph = helper.make_graph(nodes, name, inputs, outputs, initializers)
    m = helper.make_model(graph, opset_imports=[helper.make_opsetid("", OPSET)],
                          producer_name="presencepilot-stand-in", producer_version="1")
    m.ir_version = 7
    m.doc_string = "Tiny stand-in model with the real model's input and output, not the real one."
    onnx.checker.check_model(m, full_check=True)
    return m


def sface():
    # Interior rows 20..99 / 5 = 16, columns 24..87 / 8 = 8: 16 x 8 = 128 cells.
    nodes = [
        helper.make_node("ReduceMean", ["data"], ["grey"], axes=[1], keepdims=1),
        helper.make_node("Slice", ["grey", "starts", "ends", "axes"], ["interior"]),
        helper.make_node("AveragePool", ["interior"], ["cells"], kernel_shape=[5, 8], strides=[5, 8]),
        helper.make_node("Reshape", ["cells", "shape"], ["flat"]),
        helper.make_node("ReduceMean", ["flat"], ["level"], axes=[1], keepdims=1),
        helper.make_node("Sub", ["flat", "level"], ["fc1"]),
    ]
    ints = lambda name, values: numpy_helper.from_array(np.array(values, dtype=np.int64), name)
    return model(
        "sface_stand_in", nodes,
        [helper.make_tensor_value_info("data", TensorProto.FLOAT, [1, 3, 112, 112])],
        [helper.make_tensor_value_info("fc1", TensorProto.FLOAT, [1, 128])],
        [ints("starts", [20, 24]), ints("ends", [100, 88]), ints("axes", [2, 3]), ints("shape", [1, 128])],
    )


def minifasnet(name, a, b):
    nodes = [
        helper.make_node("ReduceMean", ["input"], ["channel_mean"], axes=[2, 3], keepdims=1),
        helper.make_node("Sub", ["input", "channel_mean"], ["centred"]),
        helper.make_node("Mul", ["centred", "centred"], ["squared"]),
        helper.make_node("ReduceMean", ["squared"], ["variance"], axes=[1, 2, 3], keepdims=1),
        helper.make_node("Sqrt", ["variance"], ["deviation"]),
        helper.make_node("Flatten", ["deviation"], ["d"], axis=1),
        # [1,1] x [1,3] + [3]: logits = [0, a*d - b, 0].
        helper.make_node("Gemm", ["d", "weight", "bias"], ["output"]),
    ]
    return model(
        name, nodes,
        [helper.make_tensor_value_info("input", TensorProto.FLOAT, [1, 3, 80, 80])],
        [helper.make_tensor_value_info("output", TensorProto.FLOAT, [1, 3])],
        [numpy_helper.from_array(np.array([[0.0, a, 0.0]], dtype=np.float32), "weight"),
         numpy_helper.from_array(np.array([0.0, -b, 0.0], dtype=np.float32), "bias")],
    )


def main():
    os.makedirs(ASSETS, exist_ok=True)
    models = {
        "sface.onnx": sface(),
        "MiniFASNetV2.onnx": minifasnet("minifasnet_v2_stand_in", 0.44, 3.3),
        "MiniFASNetV1SE.onnx": minifasnet("minifasnet_v1se_stand_in", 0.42, 3.1),
    }
    files = {}
    for name, m in models.items():
        data = m.SerializeToString()
        with open(os.path.join(ASSETS, name), "wb") as f:
            f.write(data)
        files[name] = {"sha256": hashlib.sha256(data).hexdigest()}
        print(f"{name}: {len(data)} bytes, sha256 {files[name]['sha256']}")
    with open(os.path.join(ASSETS, "models.json"), "w") as f:
        json.dump({"pipeline": PIPELINE, "files": files}, f, indent=2)
        f.write("\n")


if __name__ == "__main__":
    main()
