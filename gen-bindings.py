#!/usr/bin/env python3
"""Writes a view binding class (Kotlin) for each layout in src/main/res/layout, as Android's view
binding would: bind(View), inflate(...), root, and one field per view id (an <include> with an id
gives the included layout's binding). Called by android-prep.sh; usage: gen-bindings.py RES OUT"""
import os, re, sys
import xml.etree.ElementTree as ET

A = '{http://schemas.android.com/apk/res/android}'
res, out = sys.argv[1], sys.argv[2]
pkg = 'com.garlalin.management'
os.makedirs(out, exist_ok=True)


def class_name(layout):
    return ''.join(p.capitalize() for p in layout.split('_')) + 'Binding'


def view_type(tag):
    if '.' in tag:
        return tag
    return {'View': 'android.view.View', 'WebView': 'android.webkit.WebView'}.get(tag, 'android.widget.' + tag)


for file in sorted(os.listdir(os.path.join(res, 'layout'))):
    layout = file[:-4]
    root = ET.parse(os.path.join(res, 'layout', file)).getroot()
    fields = []
    for el in root.iter():
        vid = el.get(A + 'id', '')
        if not vid.startswith('@+id/'):
            continue
        name = vid[5:]
        if el.tag == 'include':
            inc = class_name(el.get('layout')[len('@layout/'):])
            fields.append((name, inc, f'{inc}.bind(view.findViewById(R.id.{name}))'))
        elif el is not root:
            fields.append((name, view_type(el.tag), f'view.findViewById(R.id.{name})'))
    cls, rtype = class_name(layout), view_type(root.tag)
    params = ''.join(f',\n    @JvmField val {n}: {t}' for n, t, _ in fields)
    args = ''.join(f',\n            {e}' for _, _, e in fields)
    with open(os.path.join(out, cls + '.kt'), 'w') as f:
        f.write(f'''package {pkg}.databinding

import {pkg}.R

class {cls} private constructor(
    private val rootView: {rtype}{params}
) : androidx.viewbinding.ViewBinding {{
    override fun getRoot(): {rtype} = rootView

    companion object {{
        @JvmStatic
        fun bind(view: android.view.View) = {cls}(
            view as {rtype}{args}
        )

        @JvmStatic
        @JvmOverloads
        fun inflate(
            inflater: android.view.LayoutInflater,
            parent: android.view.ViewGroup? = null,
            attachToParent: Boolean = false
        ): {cls} {{
            val view = inflater.inflate(R.layout.{layout}, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }}
    }}
}}
''')
