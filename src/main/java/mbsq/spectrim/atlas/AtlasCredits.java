/*
 * Holds the credits and references page as one HTML string constant, and the class exists only to
 * expose it. The page groups acknowledgements into templates and atlases, registration and runtime
 * foundations, and a table of pinned Python packages. It states that the table must track the
 * locked Python environment and be updated together with it.
 */
package mbsq.spectrim.atlas;

final class AtlasCredits {
    static final String HTML = """
<h1>Project credits and references</h1>
<p>This atlas and spectroscopy workflow relies on work by many researchers, maintainers and contributors. Thank you to the original creators and the communities who maintain these resources. Please acknowledge and cite the original atlas and software work in publications; follow each project's citation guidance.</p>
<h2>Templates, region atlases and standards</h2>
<ul>
<li><a href="https://nist.mni.mcgill.ca/icbm-152-nonlinear-atlases-2009/">MNI ICBM152 2009 templates</a> - Fonov, Evans, Botteron, Almli, McKinstry, Collins and colleagues. <a href="https://doi.org/10.1016/j.neuroimage.2010.07.033">Template paper</a>.</li>
<li><a href="https://github.com/templateflow/templateflow">TemplateFlow</a> - the NiPreps/TemplateFlow community. <a href="https://doi.org/10.1038/s41592-022-01681-2">Ciric and colleagues, TemplateFlow paper</a>. <a href="https://github.com/templateflow/tpl-MNI152NLin2009cAsym">MNI2009c resources</a>; <a href="https://github.com/templateflow/tpl-MNI152NLin6Asym">Harvard-Oxford name-table source</a>. Only label names are taken from the MNI6 tables; image coordinates use MNI2009c.</li>
<li><a href="https://fsl.fmrib.ox.ac.uk/fsl/docs/other/datasets.html#harvard-oxford-cortical-and-subcortical-structural-atlases">Harvard-Oxford structural atlases</a> - Harvard Center for Morphometric Analysis and collaborators; the FSL description links the Makris, Frazier, Desikan and Goldstein papers. <a href="https://fsl.fmrib.ox.ac.uk/fsl/docs/license.html">Atlas licence information</a>; <a href="https://creativecommons.org/licenses/by-sa/4.0/">CC BY-SA 4.0</a>.</li>
<li><a href="https://github.com/wtclarke/mrs_nifti_standard">NIfTI-MRS standard</a> - William Clarke, the standard's coauthors and the MRSHub community. The specification informs this exporter; it is not an additional installed conversion package.</li>
</ul>
<h2>Registration engine and Java/runtime foundations</h2>
<ul>
<li><a href="https://github.com/ANTsX/ANTs">ANTs</a> and <a href="https://github.com/ANTsX/ANTsPy">ANTsPy</a> - Brian Avants, the ANTsX team and contributors; anatomical registration and transform application. ANTsPy is installed as antspyx. <a href="https://github.com/InsightSoftwareConsortium/ITK">ITK</a> underlies the imaging engine.</li>
<li><a href="https://github.com/google/gson">Gson</a> - Google and contributors; JSON metadata in Java (existing 2.2.4 library).</li>
<li><a href="https://github.com/dcm4che/dcm4che">dcm4che</a> - the dcm4che developers and contributors; existing legacy 2.0.29 DICOM reader.</li>
<li><a href="https://github.com/openjdk/jdk">OpenJDK</a> - OpenJDK contributors; Java and Swing UI. <a href="https://github.com/python/cpython">CPython</a> - Python Software Foundation and contributors; Python runtime.</li>
</ul>
<h2>All pinned Python packages, including transitive dependencies</h2>
<p>The versions below match atlas/requirements-lock.txt. Credits use the installed packages' public metadata and upstream repositories. A transitive dependency is shipped as part of the environment even when spectrIm does not call it directly. Each source link provides the project's authors, licence and citation guidance.</p>
<table border="1" cellspacing="0"><tr><th>Project / source</th><th>Pinned version</th><th>Creators and maintainers</th></tr>
<tr><td><a href="https://github.com/antsx/antspy">antspyx</a></td><td>0.6.3</td><td>Brian B. Avants and contributors</td></tr>
<tr><td><a href="https://github.com/certifi/python-certifi">certifi</a></td><td>2026.7.22</td><td>Kenneth Reitz and contributors</td></tr>
<tr><td><a href="https://github.com/jawah/charset_normalizer">charset-normalizer</a></td><td>3.5.2</td><td>Ahmed R. TAHRI and contributors</td></tr>
<tr><td><a href="https://github.com/cloudpipe/cloudpickle">cloudpickle</a></td><td>3.1.2</td><td>The cloudpickle developer team and contributors</td></tr>
<tr><td><a href="https://github.com/contourpy/contourpy">contourpy</a></td><td>1.3.3</td><td>Ian Thomas and contributors</td></tr>
<tr><td><a href="https://github.com/matplotlib/cycler">cycler</a></td><td>0.12.1</td><td>Thomas A Caswell and contributors</td></tr>
<tr><td><a href="https://github.com/fonttools/fonttools">fonttools</a></td><td>4.67.0</td><td>Just van Rossum and contributors</td></tr>
<tr><td><a href="https://github.com/matthewwardrop/formulaic">formulaic</a></td><td>1.2.2</td><td>Matthew Wardrop and contributors</td></tr>
<tr><td><a href="https://github.com/kjd/idna">idna</a></td><td>3.20</td><td>Kim Davies and contributors</td></tr>
<tr><td><a href="https://github.com/matthewwardrop/interface_meta">interface_meta</a></td><td>2.0.1</td><td>Matthew Wardrop and contributors</td></tr>
<tr><td><a href="https://github.com/joblib/joblib">joblib</a></td><td>1.6.0</td><td>Gael Varoquaux and contributors</td></tr>
<tr><td><a href="https://github.com/nucleic/kiwi">kiwisolver</a></td><td>1.5.1</td><td>The Nucleic Development Team and contributors</td></tr>
<tr><td><a href="https://github.com/matplotlib/matplotlib">matplotlib</a></td><td>3.11.2</td><td>John D. Hunter, Michael Droettboom and contributors</td></tr>
<tr><td><a href="https://github.com/narwhals-dev/narwhals">narwhals</a></td><td>2.27.1</td><td>Marco Gorelli and contributors</td></tr>
<tr><td><a href="https://github.com/nipy/nibabel">nibabel</a></td><td>5.3.2</td><td>NiBabel developers and contributors</td></tr>
<tr><td><a href="https://github.com/numpy/numpy">numpy</a></td><td>1.26.4</td><td>Travis E. Oliphant et al. and contributors</td></tr>
<tr><td><a href="https://github.com/pypa/packaging">packaging</a></td><td>26.3</td><td>Donald Stufft and contributors</td></tr>
<tr><td><a href="https://github.com/pandas-dev/pandas">pandas</a></td><td>3.0.6</td><td>The Pandas Development Team and contributors</td></tr>
<tr><td><a href="https://github.com/pydata/patsy">patsy</a></td><td>1.0.3</td><td>Nathaniel J. Smith and contributors</td></tr>
<tr><td><a href="https://github.com/python-pillow/Pillow">pillow</a></td><td>13.0.0</td><td>Jeffrey &#x27;Alex&#x27; Clark and contributors</td></tr>
<tr><td><a href="https://github.com/pyparsing/pyparsing">pyparsing</a></td><td>3.3.3</td><td>Paul McGuire and contributors</td></tr>
<tr><td><a href="https://github.com/dateutil/dateutil">python-dateutil</a></td><td>2.9.0.post0</td><td>Gustavo Niemeyer and contributors</td></tr>
<tr><td><a href="https://github.com/yaml/pyyaml">PyYAML</a></td><td>6.0.3</td><td>Kirill Simonov and contributors</td></tr>
<tr><td><a href="https://github.com/psf/requests">requests</a></td><td>2.34.2</td><td>Kenneth Reitz and contributors</td></tr>
<tr><td><a href="https://github.com/scikit-learn/scikit-learn">scikit-learn</a></td><td>1.9.1</td><td>scikit-learn contributors</td></tr>
<tr><td><a href="https://github.com/scipy/scipy">scipy</a></td><td>1.15.3</td><td>scipy contributors</td></tr>
<tr><td><a href="https://github.com/benjaminp/six">six</a></td><td>1.17.0</td><td>Benjamin Peterson and contributors</td></tr>
<tr><td><a href="https://github.com/statsmodels/statsmodels">statsmodels</a></td><td>0.15.0</td><td>statsmodels contributors</td></tr>
<tr><td><a href="https://github.com/joblib/threadpoolctl">threadpoolctl</a></td><td>3.7.0</td><td>Thomas Moreau and contributors</td></tr>
<tr><td><a href="https://github.com/python/typing">typing_extensions</a></td><td>4.16.0</td><td>Guido van Rossum, Jukka Lehtosalo, \u0141ukasz Langa, Michael Lee and contributors</td></tr>
<tr><td><a href="https://github.com/python/tzdata">tzdata</a></td><td>2026.5</td><td>Python Software Foundation and contributors</td></tr>
<tr><td><a href="https://github.com/urllib3/urllib3">urllib3</a></td><td>2.8.0</td><td>Andrey Petrov and contributors</td></tr>
<tr><td><a href="https://github.com/ubernostrum/webcolors">webcolors</a></td><td>25.10.0</td><td>James Bennett and contributors</td></tr>
<tr><td><a href="https://github.com/GrahamDumpleton/wrapt">wrapt</a></td><td>2.5.1</td><td>Graham Dumpleton and contributors</td></tr>
</table>
<p>The registration worker directly uses ANTsPy, NiBabel, NumPy, SciPy and Matplotlib. The spectral exporter directly uses NiBabel and NumPy. Preserve the full upstream licence files supplied in the installed distributions and Java libraries; this acknowledgement page complements those notices.</p>
<p>The region resource manifest records source URLs and checksums. Its README records atlas attribution and cache changes. Package versions and these credits should be updated together when changing the locked environment.</p>
""";

    /**
     * The private constructor means the class cannot be instantiated; only the static HTML field
     * is used.
     */
    private AtlasCredits() {}
}
